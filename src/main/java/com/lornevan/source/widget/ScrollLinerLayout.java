/*
 * Slides a row's contents horizontally with a Scroller. startSlide starts a short animation, and
 * computeScroll, called during drawing, scrolls the row and asks for another draw until the
 * animation finishes. pressEnabled lets the owning list stop the row from showing a pressed state
 * while it is being swiped.
 */
package com.lornevan.source.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * 左右滑动布局
 *
 */
public class ScrollLinerLayout extends LinearLayout {

	public boolean pressEnabled = true;
	public Scroller scroller;

	public ScrollLinerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}

	/**
	 * 开始滑动
	 * @param lastX 最终要到达的位置
	 */
	public void startSlide(int lastX) {
		// Start x is lastX with zero distance, so every computed x during the 50 ms is lastX and
		// the row jumps straight there.
		scroller.startScroll(lastX, 0, 0, 0, 50);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			// 通过重绘来不停的调用computeScroll
			postInvalidate();
		}
	}

	/**
	 * 获取当前滚动位置
	 */
	public int getToX() {
		// After startSlide this is the target x.
		return scroller.getCurrX();
	}

	// 让父LinearLayout不获得焦点
	@Override
	public void setPressed(boolean pressed) {
		if (pressEnabled) {
			super.setPressed(pressed);
		} else {
			// When disabled this always passes false, so the row never shows as pressed.
			super.setPressed(pressEnabled);
		}
	}

	public void setSingleTapUp(boolean enabled) {
		pressEnabled = enabled;
	}

}
