package com.lornevan.source.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that leaves drags to its page while setTouchIntercept(true) is set, e.g. while a
 * zoomed DragImageView is panned; false (the default) pages as usual.
 */
public class MyViewPager extends ViewPager {

	private boolean touchIntercept;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTouchIntercept(boolean touchIntercept) {
		this.touchIntercept = touchIntercept;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !touchIntercept && super.onInterceptTouchEvent(ev);
	}
}
