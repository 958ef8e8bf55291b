package com.evbelor.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.jorma.jahtikartta.R;

public class CustomTextView extends AppCompatTextView {

    int textColor;
    int outlineColor;
    float outlineWidth;
    private boolean drawing;

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by index into R.styleable.CustomTextView: 0 outline width (default
        // 1.0), 1 outline colour (default white), 2 text colour (default black).
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        outlineWidth = a.getFloat(R.styleable.CustomTextView_outlineWidth, 1.0f);
        textColor = a.getColor(R.styleable.CustomTextView_fillTextColor, Color.BLACK);
        outlineColor = a.getColor(R.styleable.CustomTextView_outlineColor, Color.WHITE);
        a.recycle();
    }

    // setTextColor() inside onDraw() would otherwise request another redraw
    @Override
    public void invalidate() {
        if (!drawing)
            super.invalidate();
    }

    // draws the text twice: first the outline stroke, then the filled text on top
    @Override
    protected void onDraw(Canvas canvas) {
        // Set before the first setTextColor call so that both colour swaps in this method skip the
        // redraw.
        drawing = true;
        Paint paint = getPaint();
        setTextColor(outlineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outlineWidth);
        super.onDraw(canvas);

        setTextColor(textColor);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        drawing = false;
        super.onDraw(canvas);
    }
}
