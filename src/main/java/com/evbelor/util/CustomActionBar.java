/*
 * Title bar that inflates a layout holding a title and two buttons. It keeps references to the
 * title and to both buttons. Each direct Button child reports its click to one listener, with the
 * button's index among the Button children.
 */
package com.evbelor.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jorma.jahtikartta.R;

public class CustomActionBar extends RelativeLayout {

    private TextView titleView;
    private Button leftButton;
    private Button rightButton;
    OnCustomActionBarClickListener clickListener;

    public CustomActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity. Returns null if the chain ends
     * without one.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Called from the constructor. Only direct children that are Buttons are numbered, in child
     * order. For example, a TextView followed by two Buttons gives the buttons indices 0 and 1.
     */
    public void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.custom_action_bar, this, true);
        titleView = findViewById(R.id.title);
        leftButton = findViewById(R.id.button_left);
        rightButton = findViewById(R.id.button_right);
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof Button) {
                final int pos = count;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is optional; clicks are ignored while it is null.
                        if (clickListener != null)
                            clickListener.onClick(pos, v);
                    }
                });
                count++;
            }
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public Button getButtonLeft() {
        return leftButton;
    }

    public Button getButtonRight() {
        return rightButton;
    }

    /**
     * set OnCustomActionBarClickListener
     * @param listener OnCustomActionBarClickListener
     */
    public void setOnCustomActionBarClickListener(OnCustomActionBarClickListener listener){
        this.clickListener = listener;
    }

    public interface OnCustomActionBarClickListener{
        void onClick(int index, View v);
    }
}
