/*
 * Makes a checkable row for the resolution list: it inflates its row layout into itself and
 * forwards the Checkable calls to the radio button inside that layout, so anything treating the
 * row as Checkable reads and sets the radio button's state. Both constructors run initView before
 * the row can be used.
 */
package com.lornevan.source.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lornevan.projector_source.R;

/**
 * 分辨率列表中item
 */
public class SingleView extends LinearLayout implements Checkable {

	/**
	 * Holds the row's checked state; it is set by initView and stays null until then.
	 */
	public RadioButton radioButton;

	public SingleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public SingleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);		
	}

	/**
	 * 布局控件
	 * @param context
	 */
	public final void initView(Context context) {
		// 获取布局解析器对象
		LayoutInflater inflater = LayoutInflater.from(context);
		// Passing this with attachToRoot true makes the layout's views children of this
		// LinearLayout, so the lookups below search this row's own views.
		View rootView = inflater.inflate(R.layout.density_set_list_item, this,
				true);

		// 获取布局中的控件对象
		TextView nameText = (TextView) rootView
				.findViewById(R.id.show_list_name_tx);
		TextView nameDesc = (TextView) rootView
				.findViewById(R.id.show_list_name_desc);
		radioButton = (RadioButton) rootView.findViewById(R.id.show_list_radio);
	}

	@Override
	public boolean isChecked() {
		// The Checkable methods all delegate here, so the row keeps no separate checked flag.
		return radioButton.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		radioButton.setChecked(checked);
	}

	@Override
	public void toggle() {
		radioButton.toggle();		
	}

}
