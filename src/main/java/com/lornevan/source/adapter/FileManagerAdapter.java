package com.lornevan.source.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevan.projector_source.R;

import java.util.List;
import java.util.Map;

/**
 * Tile grid: each map gives an "icon" drawable id and a "name".
 */
public class FileManagerAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> items;

	public FileManagerAdapter(Context context, List<Map<String, Object>> items) {
		this.context = context;
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_media_grid, null);
			convertView.findViewById(R.id.item_selected).setVisibility(View.GONE);
		}
		Map<String, Object> item = items.get(position);
		((ImageView) convertView.findViewById(R.id.item_image)).setImageResource((Integer) item.get("icon"));
		((TextView) convertView.findViewById(R.id.item_name)).setText(item.get("name").toString());
		return convertView;
	}
}
