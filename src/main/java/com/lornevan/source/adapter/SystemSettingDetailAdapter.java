package com.lornevan.source.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;
import java.util.Map;

/**
 * One choice per row: its "title", checked when "selected" is "1".
 */
public class SystemSettingDetailAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> list;

	public SystemSettingDetailAdapter(Context context, List<Map<String, Object>> list) {
		this.context = context;
		this.list = list;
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
			convertView = View.inflate(context, android.R.layout.simple_list_item_single_choice, null);
		}
		CheckedTextView text = (CheckedTextView) convertView;
		text.setText(list.get(position).get("title").toString());
		text.setChecked("1".equals(list.get(position).get("selected")));
		return convertView;
	}
}
