package com.lornevan.source.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 图片控件
 */
public class MyImageView extends ImageView {

	
	/**
	 * Only the XML constructor exists; creating this in code needs an AttributeSet.
	 */
	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
