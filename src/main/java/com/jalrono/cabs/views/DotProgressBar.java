/*
 * A loading indicator that draws a centred row of dots with one dot dark and the rest faint, and
 * moves the dark dot back and forth. Each constructor calls init, which sets up the two paints and
 * starts the animation. A Runnable on the view's Handler advances the active dot, invalidates so
 * onDraw repaints, and reposts itself every 300 ms. Detaching removes the pending Runnable and
 * attaching starts it again, and startAnimation first removes any pending post so only one loop is
 * queued at a time.
 */
package com.jalrono.cabs.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

/**
 * View indicating loading progress via animating dots
 * 
 */
public class DotProgressBar extends View {

	
	private int			viewWidth;
	private int			viewHeight;
	private float		dotRadius;
	
	
	private Paint	activePaint		= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint	inactivePaint	= new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Created on the thread that builds the view, so the tick Runnable and the invalidate it calls
	 * run on that thread's looper.
	 */
	private Handler		handler		= new Handler();
	private int			activeDot	= 0;
	private int			dotSpacing	= 4;
	private int			dotsCount	= 4;
	private int			direction	= 1;
	
	//
	// Constructors
	//
	public DotProgressBar(Context context) {
		super(context);
		init(context);
	}

	public DotProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DotProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	
	//
	// Public
	//
	public void setDotsCount(int dots) {
		// The new count is not redrawn at once; it shows on the next tick, which invalidates the
		// view.
		dotsCount = dots;
	}
	
	public void startAnimation() {
		// With the start value -1 and direction 1, the first tick makes dot 0 active. Direction is
		// not reset, so if it is -1 the first tick lands below 0 and the bounce rule makes dot 1
		// active.
		activeDot = -1;
		handler.removeCallbacks(tickRunnable);
		handler.post(tickRunnable);
	}
	
	//
	// Private
	//
	private void init(Context context) {
		dotRadius = 12f;
		activePaint.setStyle(Paint.Style.FILL);
		activePaint.setColor(0xFF000000);
		
		inactivePaint.setStyle(Paint.Style.FILL);
		inactivePaint.setColor(0x33000000);
		
		// The animation starts at construction and reposts itself every 300 ms; it stops when the
		// view is detached from its window and starts again when attached.
		startAnimation();
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		// The cast applies to dotRadius before doubling, so the height is 24 plus the top and
		// bottom padding. The width is taken from the spec whatever its mode.
		viewHeight = (int)dotRadius*2 + getPaddingBottom() + getPaddingTop();
		setMeasuredDimension(viewWidth, viewHeight);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startAnimation();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(tickRunnable);
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float radius = dotRadius;
		// With radius 12, 4 dots and spacing 4, the row is 96 + 12 = 108 px wide. Half the
		// leftover width plus one radius puts the first centre so that the whole row is centred.
		float totalDotWidth = 2*radius*dotsCount + dotSpacing* (dotsCount-1);
		float xOffset = (viewWidth - totalDotWidth)/2 + radius;
		float cy = viewHeight/2;
		
		for (int i = 0; i < dotsCount; i++) {
			if (i == activeDot) {
				canvas.drawCircle(xOffset, cy, radius, activePaint);
			} else {
				canvas.drawCircle(xOffset, cy, radius, inactivePaint);
			}
			
			xOffset += 2*radius + dotSpacing;
		}
	}

	//
	// Runnables
	//
	// Moves the active dot back and forth along the row
	private Runnable tickRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Bounces at both ends without repeating an end dot. With 4 dots the sequence is
			// 0,1,2,3, then 4 becomes 2 going left, then 1,0, then -1 becomes 1 going right. With
			// one dot it stays on 0.
			activeDot += direction;
			if (activeDot < 0) {
				activeDot = 1;
				direction = 1;
			} else if (activeDot > dotsCount -1) {
				if (dotsCount - 2>=0) {
					activeDot = dotsCount - 2;
					direction = -1;
				} else {
					activeDot = 0;
					direction = 1;
				}
				
			}
			invalidate();
			handler.postDelayed(tickRunnable, 300);
		}
	};
	
	
	
}
