package com.lornevan.source.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Adapter view that lays its items out in one horizontally scrolling row (the breadcrumb of the
 * file browser); Gallery already does the layout, the scrolling and the item clicks.
 */
public class HorizontalListView extends Gallery {

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
