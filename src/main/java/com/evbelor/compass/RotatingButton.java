/*
 * Renders a button rotated about its centre by an integer angle in degrees; setRotation(int)
 * stores the angle and invalidates the view.
 */
package com.evbelor.compass;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class RotatingButton extends AppCompatButton {
	int rotation = 0;

	public RotatingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void draw(Canvas canvas) {

		int width, height;

		width = this.getWidth();
		height = this.getHeight();

		canvas.save();
		canvas.rotate(rotation, width / 2, height / 2);
		super.draw(canvas);
		canvas.restore();
	}
	
	/**
	 * Overloads View.setRotation(float) rather than overriding it, so only an int argument selects
	 * this method.
	 */
	public void setRotation(int rotation){
		this.rotation = rotation;
		invalidate();
	}
}
