// Stand-in for com.github.pengrad:mapscaleview's MapScaleView (not served): a View that draws a metric
// scale bar for a Web Mercator map at the given zoom and latitude. Only the members the app calls.
package com.github.pengrad.mapscaleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class MapScaleView extends View {
    // metres per dp at zoom 0 on the equator (256 dp world width)
    private static final double EQUATOR_METERS_PER_DP = 156543.03392;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float barLength;
    private String text = "";

    public MapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2 * density);
        paint.setTextSize(12 * density);
    }

    /** Shows the metric scale only; this stand-in draws no other units. */
    public void metersOnly() {
        invalidate();
    }

    public void update(float zoom, double latitude) {
        double metersPerDp = EQUATOR_METERS_PER_DP * Math.cos(Math.toRadians(latitude)) / Math.pow(2, zoom);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        double maxMeters = metersPerDp * (width > 0 ? width / density : 100);
        // the longest 1, 2 or 5 times a power of ten that fits
        double step = Math.pow(10, Math.floor(Math.log10(maxMeters)));
        double meters = maxMeters >= 5 * step ? 5 * step : maxMeters >= 2 * step ? 2 * step : step;
        barLength = (float) (meters / metersPerDp * density);
        text = meters >= 1000 ? String.format(Locale.ROOT, "%s km", trim(meters / 1000)) : trim(meters) + " m";
        invalidate();
    }

    private static String trim(double value) {
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (barLength <= 0)
            return;
        float x = getPaddingLeft();
        float y = getHeight() - getPaddingBottom() - paint.getStrokeWidth();
        canvas.drawText(text, x, y - 4 * density, paint);
        canvas.drawLine(x, y, x + barLength, y, paint);
    }
}
