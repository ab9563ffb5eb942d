/*
 * Lists file entries, stored as maps, with a checkbox that allows at most one checked file at a
 * time. Directories hide the checkbox but keep its space. Checking or unchecking writes "box" back
 * into the shared maps and redraws the list. Callers then find the selection by the entry whose
 * "box" is 1.
 */
package com.lornevan.source.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevan.projector_source.R;

import java.io.File;
import java.util.List;
import java.util.Map;

public class FileManagerSdcardAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> files;

	public FileManagerSdcardAdapter(Context c, List<Map<String, Object>> f) {

		this.context = c;
		this.files = f;
	}

	public final int getCount() {
		return files.size();
	}

	public final Object getItem(int position) {
		return files.get(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		String dName = files.get(position).get("name").toString();
		String dNumber;

		// Entries without "number" show an empty count.
		if (files.get(position).get("number") == null) {
			dNumber = "";
		} else {
			dNumber = files.get(position).get("number").toString();
		}
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			convertView = View.inflate(context, R.layout.file_manager_sdcard_item,
					null);
			holder.box = (CheckBox) convertView.findViewById(R.id.file_checkbox);
			holder.name = (TextView) convertView.findViewById(R.id.file_name);
			holder.number = (TextView) convertView.findViewById(R.id.file_number);
			holder.icon = (ImageView) convertView.findViewById(R.id.file_icon);

			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(dName);
		holder.number.setText(dNumber);

		String path = files.get(position).get("path").toString();
		File file = new File(path);
		// Checks the real file system on every bind to decide whether the path is a directory.
		if (file.isDirectory()) {
			holder.box.setVisibility(View.INVISIBLE);
		} else {
			holder.box.setVisibility(View.VISIBLE);
		}

		// Compared as text, so both the string "1" and the integer 1 written by the listener count
		// as checked.
		if (files.get(position).get("box").toString().equals("1")) {
			holder.box.setChecked(true);

		} else {
			holder.box.setChecked(false);
		}

		if (files.get(position).get("icon") != null) {

			// The icon must be stored as an Integer resource id; another type makes this cast
			// throw.
			int iconId = (Integer) files.get(position).get("icon");

			holder.icon.setImageResource(iconId);
		}

		holder.box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// only react to user clicks, not to setChecked() while binding
				if (buttonView.isPressed()) {

					// Clears every entry and then sets the tapped one, giving single selection.
					// Example: row 0 checked, user taps row 2, so all are set to 0, row 2 to 1,
					// and the redraw unchecks row 0.
					for (Map<String, Object> file : files) {
						file.put("box", 0);
					}

					if (buttonView.isPressed()) {

						int a = 0;
						a = isChecked ? 1 : 0;

						files.get(position).put("box", a);
					}
				} else {
					return;
				}

				// Redraws every row so the cleared checkboxes update on screen.
				notifyDataSetChanged();
			}

		});

		return convertView;
	}

	/**
	 * Keeps the given list by reference; the listener writes selection state into these same maps.
	 */
	public void refresh(List<Map<String, Object>> list) {
		this.files = list;
		notifyDataSetChanged();
	}

	static class ViewHolder {

		CheckBox box;
		TextView name;
		TextView number;
		ImageView icon;
	}
}
