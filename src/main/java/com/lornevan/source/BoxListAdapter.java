/*
 * Shows a list of devices, each a map with "address", "port" and "name", as one text row per
 * entry. A tap on a row sends a "broadcast.msg.start.connecting" broadcast holding that device's
 * address and port. Taps pass through NoDoubleClickListener, which drops repeats within two
 * seconds, and refresh swaps in a new list.
 */
package com.lornevan.source;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevan.projector_source.R;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class BoxListAdapter extends BaseAdapter {

	private List<Map<String, Object>> devices;

	private Context context;

	private SharedPreferences sp;

	@Override
	public final int getCount() {
		return devices.size();
	}

	@Override
	public final Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	public BoxListAdapter(Context context, List<Map<String, Object>> devices) {
		this.context = context;
		this.devices = devices;

	}

	/**
	 * Keeps the caller's list itself rather than a copy, then has the view rebind every row.
	 */
	public void refresh(List<Map<String, Object>> list) {
		this.devices = list;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// All three keys must be present with non-null values, since toString is called on each.
		final String address = devices.get(position).get("address").toString();
		final String port = devices.get(position).get("port").toString();
		final String name = devices.get(position).get("name").toString();
		ViewHolder holder;
		// Rows are recycled: only a fresh row is inflated and has its TextView looked up, while a
		// reused row gets the holder back from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.box_list_item, null);
			holder.text_address = (TextView) convertView.findViewById(R.id.address);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.text_address.setText(name == null ? " " : name + "(" + address +")");

		// A new listener is set on every bind, so its two-second window starts over whenever the
		// row is rebound.
		convertView.setOnClickListener(new NoDoubleClickListener() {

			@Override
			public void onNoDoubleClick(View v) {
				System.out.println(address + "--&&&&&&-" + port);
				// The address and port travel as strings under the extras "conn_ip" and
				// "conn_port".
				Intent broadcast = new Intent("broadcast.msg.start.connecting");
				broadcast.putExtra("conn_ip", address);
				broadcast.putExtra("conn_port", port);
				context.sendBroadcast(broadcast);
			}
		});

		return convertView;
	}

    public void initConnect(String ip, String name, String imei,
                            String model, String pid, String vid) {
    }



    static class ViewHolder {
        ImageView icon;
        TextView text_address;
    }

    /**
     * Ignores clicks that follow the previous accepted click within MIN_CLICK_DELAY_TIME ms.
     */
    public abstract class NoDoubleClickListener implements View.OnClickListener {

        public static final int MIN_CLICK_DELAY_TIME = 2000;
        private long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // lastClickTime starts at 0, so the first tap always passes. After a tap accepted at
            // 5000 ms, a tap at 6500 is dropped (1500 is not over 2000), and so is one at exactly
            // 7000. One at 7001 passes, and dropped taps do not move the window.
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onNoDoubleClick(v);
            }
        }

        public abstract void onNoDoubleClick(View v);
    }
}
