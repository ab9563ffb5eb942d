/*
 * Turns a standard SeekBar vertical by swapping width and height when measuring and on size
 * changes, so the base class still lays out a horizontal bar. It also rotates the canvas a quarter
 * turn before the base class draws. Touch handling maps the finger's y position to progress, with
 * the top giving the maximum. Each progress change re-runs onSizeChanged so the bar is laid out
 * again for the new value.
 */
package com.lornevan.source.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 垂直SeekBar
 */
public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 通过旋转画布的方式自定义seekbar
	 */
	@Override
	public void onDraw(Canvas canvas) {
		// Rotating by -90 and then shifting by -height maps local x = 0 to the bottom edge and
		// local x = height to the top, so the bar starts at the bottom.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);

		super.onDraw(canvas);
	}

	/**
	 * 交换宽高进行测量
	 */
	@Override
	public synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		// The base class measures with the specs swapped, and the result is swapped back, giving a
		// tall, narrow view.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Swapped sizes let the base class size its track along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	/**
	 * 重写onTouchEvent事件来响应进度变化
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!this.isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:

			// For example, max 100, height 400 and y 100 give 100 - 25 = 75; the top edge gives
			// the maximum.
			setProgress(getMax()
					- (int) (getMax() * event.getY() / getHeight()));

			onSizeChanged(getWidth(), getHeight(), 0, 0);
			break;

		case MotionEvent.ACTION_CANCEL:
			break;
		}
		// While enabled, every event is consumed, including cancel.
		return true;
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Programmatic changes also re-run the size logic, so the bar is redrawn for the new
		// progress.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}
