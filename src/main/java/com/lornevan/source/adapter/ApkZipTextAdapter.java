package com.lornevan.source.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lornevan.projector_source.R;

import java.util.List;
import java.util.Map;

/**
 * Found files of one kind: "name", "size", and a check when "selected" is 1.
 */
public class ApkZipTextAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> files;

	public ApkZipTextAdapter(Context context, List<Map<String, Object>> files) {
		this.context = context;
		this.files = files;
	}

	public void refresh(List<Map<String, Object>> files) {
		this.files = files;
		notifyDataSetChanged();
	}

	public List<Map<String, Object>> getArrayList() {
		return files;
	}

	public int getCount() {
		return files.size();
	}

	public Object getItem(int position) {
		return files.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_text_row, null);
		}
		Map<String, Object> file = files.get(position);
		((TextView) convertView.findViewById(R.id.item_name)).setText(file.get("name").toString());
		((TextView) convertView.findViewById(R.id.item_desc)).setText(file.get("size").toString());
		((CheckBox) convertView.findViewById(R.id.item_selected)).setChecked("1".equals(file.get("selected").toString()));
		return convertView;
	}
}
