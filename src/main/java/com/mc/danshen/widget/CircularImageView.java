/*
 * Draws the normal ImageView content through a circular clip centred in the view. The radius is
 * half the shorter side, so a non-square view shows a circle with blank space at the sides.
 */
package com.mc.danshen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its picture clipped to the largest circle that fits the view.
 */
public class CircularImageView extends ImageView {
	/**
	 * Reused on every draw to avoid allocating a Path per frame; it is reset before each use.
	 */
	private Path path = new Path();

	public CircularImageView(Context context) {
		super(context);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		path.reset();
		// Example: a 100x80 view gets a circle centred at (50, 40) with radius 40.
		path.addCircle(w / 2, h / 2, Math.min(w, h) / 2, Path.Direction.CW);
		// save and restore limit the clip to this view's own drawing, so later drawing on the
		// canvas is not clipped.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
