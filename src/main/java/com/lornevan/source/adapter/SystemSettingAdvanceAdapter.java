package com.lornevan.source.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lornevan.projector_source.R;

import java.util.List;
import java.util.Map;

/**
 * Advanced settings (encoder, decoder, render): one row per map, each with up to three options
 * "title0".."title2" whose "selectedN" is "1" (chosen), "0" (can be chosen) or "-1" (disabled).
 * Option N calls the Nth listener, with the row position as the button's tag.
 */
public class SystemSettingAdvanceAdapter extends BaseAdapter {

	private static final int[] OPTIONS = {R.id.item_option0, R.id.item_option1, R.id.item_option2};

	private Context context;
	private int[] rowTitles;
	private List<Map<String, Object>> list;
	private View.OnClickListener[] clicks;

	public SystemSettingAdvanceAdapter(Context context, int[] rowTitles, List<Map<String, Object>> list,
			View.OnClickListener click0, View.OnClickListener click1, View.OnClickListener click2) {
		this.context = context;
		this.rowTitles = rowTitles;
		this.list = list;
		this.clicks = new View.OnClickListener[] {click0, click1, click2};
	}

	public void refresh(List<Map<String, Object>> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_setting_advance, null);
		}
		Map<String, Object> row = list.get(position);
		((TextView) convertView.findViewById(R.id.item_name)).setText(rowTitles[position]);
		for (int i = 0; i < OPTIONS.length; i++) {
			RadioButton option = (RadioButton) convertView.findViewById(OPTIONS[i]);
			Object title = row.get("title" + i);
			option.setVisibility(title == null ? View.GONE : View.VISIBLE);
			if (title != null) {
				option.setText(title.toString());
				option.setChecked("1".equals(row.get("selected" + i)));
				option.setEnabled(!"-1".equals(row.get("selected" + i)));
				option.setTag(position);
				option.setOnClickListener(clicks[i]);
			}
		}
		return convertView;
	}
}
