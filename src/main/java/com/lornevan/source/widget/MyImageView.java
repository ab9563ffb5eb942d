package com.lornevan.source.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

	/**
	 * The bitmap this view decoded and shows, released by recycleBitmap.
	 */
	private Bitmap bitmap;

	/**
	 * Shows the image of resId, freeing the one shown before.
	 */
	public void changeBitmap(int resId) {
		Bitmap old = bitmap;
		bitmap = BitmapFactory.decodeResource(getResources(), resId);
		setImageBitmap(bitmap);
		if (old != null) {
			old.recycle();
		}
	}

	/**
	 * Clears the image and frees its bitmap.
	 */
	public void recycleBitmap() {
		setImageDrawable(null);
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

}
