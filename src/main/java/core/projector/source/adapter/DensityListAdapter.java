package core.projector.source.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;
import java.util.Map;

/**
 * Quality choices: "name" over "desc" in a single-choice row, checked by the list's choice mode.
 */
public class DensityListAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> items;

	public DensityListAdapter(Context context, List<Map<String, Object>> items) {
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
			convertView = View.inflate(context, android.R.layout.simple_list_item_single_choice, null);
		}
		Map<String, Object> item = items.get(position);
		((CheckedTextView) convertView).setText(item.get("name") + "\n" + item.get("desc"));
		return convertView;
	}
}
