// Stand-in for Material Components' com.google.android.material.card.MaterialCardView: Material is excluded
// (its resources do not link with aapt v1); PowerMenu's classes load this type, and the app never asks
// for PowerMenu's material variant. A plain androidx CardView.
package com.google.android.material.card;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

public class MaterialCardView extends CardView {
    public MaterialCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
