/*
 * Draws a compass dial from four bitmap layers decoded once in the constructor, stacking them on
 * the canvas with rotations taken from two angles in degrees. Each setter stores its angle and
 * calls invalidate, so the next draw pass uses the new value.
 */
package com.evbelor.compass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.jorma.jahtikartta.R;

public class CompassView extends AppCompatImageView {
	Drawable arrowDrawable;
	Drawable topDrawable;
	Drawable backgroundDrawable;
	Drawable bearingDrawable;
	
	private int bearingToDestination = 0;
	private int bearing = 0;
	
	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Bitmap arr = BitmapFactory.decodeResource(getContext().getResources(), 
				R.drawable.compass3arr);
		Bitmap top = BitmapFactory.decodeResource(getContext().getResources(), 
				R.drawable.compass3top);
		Bitmap background = BitmapFactory.decodeResource(getContext().getResources(), 
				R.drawable.compass3bg);
		Bitmap bearing = BitmapFactory.decodeResource(getContext().getResources(), 
				R.drawable.compass3bearing);
		
	    arrowDrawable = new BitmapDrawable(context.getResources(), arr);
	    topDrawable = new BitmapDrawable(context.getResources(), top);
	    backgroundDrawable = new BitmapDrawable(context.getResources(), background);
	    bearingDrawable = new BitmapDrawable(context.getResources(), bearing);
	}

	@Override
	public void onDraw(Canvas canvas) {
		int arrwidth, arrheight, width, height;

		width = this.getWidth();
		height = this.getHeight();
		
		// bounds are given as (width, height)
		arrwidth = width;
		arrheight = height;
		
		// Each layer fills the whole view, so all of them share the centre that every rotation
		// below uses as its pivot.
		arrowDrawable.setBounds(0, 0, arrwidth, arrheight);
		topDrawable.setBounds(0, 0, arrwidth, arrheight);
		backgroundDrawable.setBounds(0, 0, arrwidth, arrheight);
		bearingDrawable.setBounds(0, 0, arrwidth, arrheight);

		canvas.save();
		// Rotations add up on the canvas: with bearing 30 and bearingToDestination 90, the
		// background sits at -90, the arrow at 30, the top at 0 and the bearing layer at 120
		// degrees.
		canvas.rotate(-bearingToDestination, width / 2, height / 2);
		backgroundDrawable.draw(canvas);
		canvas.rotate(bearing + bearingToDestination, width / 2,
				height / 2);
		arrowDrawable.draw(canvas);
		canvas.rotate(-bearing, width / 2, height / 2);
		topDrawable.draw(canvas);
		canvas.rotate(bearing + bearingToDestination, width / 2,
				height / 2);
		bearingDrawable.draw(canvas);

		// The image view's own content is drawn under the final rotation, bearing plus
		// bearingToDestination, before restore resets the canvas.
		super.onDraw(canvas);
		canvas.restore();
	}

	public void setBearing(int bearing) {
		this.bearing = bearing;
		invalidate();
	}

	public void setBearingToDestination(int bearingToDestination) {
		this.bearingToDestination = bearingToDestination;
		invalidate();
	}

	public int getBearing() {
		return bearing;
	}
}
