package com.lornevan.source.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Breadcrumb of the file browser: one "name >" item per folder of the trail.
 */
public class FileManagerTitleAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> titles;

	public FileManagerTitleAdapter(Context context, List<Map<String, Object>> titles) {
		this.context = context;
		this.titles = titles;
	}

	public void refresh(List<Map<String, Object>> titles) {
		this.titles = titles;
		notifyDataSetChanged();
	}

	public int getCount() {
		return titles.size();
	}

	public Object getItem(int position) {
		return titles.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text = (TextView) convertView;
		if (text == null) {
			text = new TextView(context);
			text.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			text.setPadding(8, 8, 8, 8);
		}
		text.setText(titles.get(position).get("name") + " >");
		return text;
	}
}
