/*
 * Draws a dial: a gray ring outline with a filled wedge in the app's primary color that sweeps
 * clockwise from the top. The constructor fixes the geometry and the wedge paint once, and onDraw
 * reads the sweep that callers set through setAngle.
 */
package com.jalrono.cabs.intercity.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.jalrono.cabs.R;

public class CircleAnimationView extends View {

	private float angle = 0;
	/**
	 * 270 degrees is 12 o'clock, because canvas angles start at 3 o'clock and grow clockwise.
	 */
	private final int startAngle = 270;
	private float diameter;
	private float offset;
	private float left;
	private float top;
	private float right;
	private float bottom;
	private Paint arcPaint;
	private RectF arcBounds;

	public CircleAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources r = getResources();

		// At density 2.0 this is 298 px and the offset 1 px, so the bounds are (1, 1, 299, 299)
		// and the ring is centered at 150 with radius 149.
		diameter = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				149, r.getDisplayMetrics());
		offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, .5f,
				r.getDisplayMetrics());

		left = offset;
		top = offset;
		right = diameter + offset;
		bottom = diameter + offset;

		arcPaint = new Paint();
		arcPaint.setAntiAlias(true);
		arcPaint.setStyle(Paint.Style.FILL);
		arcPaint.setColor(getResources().getColor(R.color.app_primary));
		arcPaint.setStrokeWidth(1);
		arcBounds = new RectF(left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paEmpty = new Paint();
		paEmpty.setAntiAlias(true);
		paEmpty.setStyle(Paint.Style.STROKE);
		paEmpty.setColor(getResources().getColor(R.color.gray_medium));
		paEmpty.setStrokeWidth(2);
		canvas.drawCircle(diameter / 2f + offset, diameter / 2f + offset,
				diameter / 2f, paEmpty);
		// A sweep of 90 fills the pie slice from 12 to 3 o'clock.
		canvas.drawArc(arcBounds, startAngle, angle, true, arcPaint);
	}

	public float getAngle() {
		return angle;
	}

	/**
	 * Only stores the sweep; it appears on the view's next draw, such as one requested with
	 * invalidate().
	 */
	public void setAngle(float angle) {
		this.angle = angle;
	}
}
