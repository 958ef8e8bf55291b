/*
 * Horizontal bottom navigation bar whose items are the direct children of an inflated layout. A
 * click on a child reports that child's index to the registered listener. Clicking does not change
 * the selection by itself: the caller must call selectPosition. selectPosition marks one item
 * selected, clears the others and tints their icons.
 */
package com.evbelor.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.jorma.jahtikartta.R;

public class BottomNavigatorView extends LinearLayoutCompat {

    private int selectedPosition;

    public BottomNavigatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomNavigatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayoutCompat.HORIZONTAL);
        inflate(context, R.layout.layout_bottom_navigator, this);

        // Indices are fixed here, at construction. Children added to the bar later get no click
        // listener.
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener field is read at click time, so it can be registered after
                    // construction.
                    listener.onItemClick(position, v);
                }
            });
        }

    }

    /**
     * Recursively sets the selected state on the view and on all of its descendants. Image views
     * also get their icon tinted with the selected or normal colour.
     */
    private void applySelected(View v, boolean selected) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            vg.setSelected(selected);
            for (int i = 0; i < vg.getChildCount(); ++i) {
                applySelected(vg.getChildAt(i), selected);
            }
        } else {
            v.setSelected(selected);
            if (v instanceof ImageView) {
                ImageView iv = (ImageView) v;

                int filterColor = getResources().getColor(selected ? R.color.colorTabSelected : R.color.colorTabNormal);
                // mutate() gives this view its own drawable state, so the tint does not spread to
                // other views that share the same icon resource.
                Drawable icon = iv.getDrawable().mutate();
                icon.setColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP);

            }
        }

    }

    /**
     * A position outside 0..childCount-1 deselects every item and leaves selectedPosition
     * unchanged.
     */
    public void selectPosition(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (i == position) {
                selectedPosition = i;
                applySelected(v, true);
            } else {
                applySelected(v, false);
            }
        }

    }

    ItemClickListener listener;

    /**
     * Returns the last position that matched a child in selectPosition, or 0 if none has matched
     * yet.
     */
    public int getSelectedViewPosition() {
        return selectedPosition;
    }


    public void setOnBottomNavigatorViewItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public interface ItemClickListener {
        /**
         * Called when an item of the navigator is clicked.
         *
         * @param position position of the clicked item
         * @param view     item view
         */
        void onItemClick(int position, View view);
    }
}
