/*
 * Binds device entries, stored as maps, to list rows that carry action buttons. Link, control,
 * video and setting each send an app-scoped "broadcast.msg.check_password" broadcast whose "type"
 * extra names the requested action. The mouse button starts SensorDemoActivity directly. Link and
 * control also close the SlideListView's open menu, using the shared
 * SourceMainActivity.scrollLinerLayout. refresh swaps in a new list and redraws.
 */
package com.lornevan.source.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevan.projector_source.R;
import com.lornevan.source.activity.SensorDemoActivity;
import com.lornevan.source.activity.SourceMainActivity;
import com.lornevan.source.widget.SlideListView;

import java.util.List;
import java.util.Map;

public class DeviceListAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> devices;
	private SlideListView listView;

	/**
	 * 选中项
	 */
	private int selectItem = -1;

	public DeviceListAdapter(Context c, List<Map<String, Object>> d,
			SlideListView listView) {

		this.context = c;
		this.devices = d;
		this.listView = listView;
	}

	public final int getCount() {
		return devices.size();
	}

	public final Object getItem(int position) {
		return devices.get(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	/**
	 * Each entry must have "name", "icon", "system_type", "address" and "port"; "password" is
	 * optional. A missing required key throws a NullPointerException at its toString call.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		// Inflates a row only when no recycled view is given; otherwise the holder stored in the
		// tag avoids repeated findViewById calls.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = View.inflate(context, R.layout.device_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.linkType);
			holder.text = (TextView) convertView
					.findViewById(R.id.deviceListName);
			holder.linkBtn = (TextView) convertView.findViewById(R.id.linkNow);

			holder.linkVideo = (TextView) convertView
					.findViewById(R.id.linkVideo);
			holder.linkControl = (TextView) convertView
					.findViewById(R.id.linkControl);
			holder.linkSetting = (TextView) convertView
					.findViewById(R.id.linkSetting);
			holder.linkMouse = (TextView) convertView
					.findViewById(R.id.linkMouse);

			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		// IDI devices hide the link button; INVISIBLE keeps its space so the other controls do not
		// shift.
		if (devices.size() > 0
				&& devices.get(position).get("system_type").toString()
						.equals("IDI")) {

			holder.linkBtn.setVisibility(View.INVISIBLE);
		} else {
			holder.linkBtn.setVisibility(View.VISIBLE);
		}

		String name = devices.get(position).get("name").toString();
		// The icon value is a drawable resource id stored in any form whose text is an integer;
		// anything else throws NumberFormatException.
		int icon = Integer.parseInt(devices.get(position).get("icon")
				.toString());

		holder.text.setText(name);
		holder.icon.setImageResource(icon);
		// Listeners are replaced on every bind so a recycled row acts on its current position, not
		// the one it was first created for.
		holder.linkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String connectAddress = devices.get(position).get("address")
						.toString();
				String port = devices.get(position).get("port").toString();
				String selectDeviceName = devices.get(position).get("name")
						.toString();
				String system_type = devices.get(position).get("system_type")
						.toString();
				// Devices without a stored password send an empty string.
				String password = "";
				if (devices.get(position).containsKey("password")) {
					password = devices.get(position).get("password").toString();
				}

				Intent i = new Intent("broadcast.msg.check_password");
				i.putExtra("address", connectAddress);
				i.putExtra("port", port);
				i.putExtra("name", selectDeviceName);
				i.putExtra("type", "link");
				// Limiting the broadcast to this package means only this app's receivers get the
				// address and password.
				i.setPackage(context.getPackageName());
				i.putExtra("system_type", system_type);
				i.putExtra("password", password);
				context.sendBroadcast(i);

				// Closes the swiped-open menu once the action has been sent.
				listView.closeMenu(SourceMainActivity.scrollLinerLayout);
			}
		});

		holder.linkControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String connectAddress = devices.get(position).get("address")
						.toString();
				String port = devices.get(position).get("port").toString();
				String selectDeviceName = devices.get(position).get("name")
						.toString();
				String system_type = devices.get(position).get("system_type")
						.toString();
				String password = "";
				if (devices.get(position).containsKey("password")) {
					password = devices.get(position).get("password").toString();
				}

				Intent i = new Intent("broadcast.msg.check_password");
				// Wi-Fi Direct devices are reached at the group owner's default address
				if ("WD".equals(system_type)) {
					connectAddress = "192.168.49.1";
				}
				i.putExtra("address", connectAddress);
				i.putExtra("port", port);
				i.putExtra("name", selectDeviceName);
				i.putExtra("type", "control");
				i.setPackage(context.getPackageName());
				i.putExtra("system_type", system_type);
				i.putExtra("password", password);
				context.sendBroadcast(i);

				listView.closeMenu(SourceMainActivity.scrollLinerLayout);

			}
		});

		holder.linkVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String connectAddress = devices.get(position).get("address")
						.toString();
				String port = devices.get(position).get("port").toString();
				String selectDeviceName = devices.get(position).get("name")
						.toString();
				String password = "";
				if (devices.get(position).containsKey("password")) {
					password = devices.get(position).get("password").toString();
				}

				// Unlike link and control, this sends no system_type extra and leaves the menu
				// open.
				Intent i = new Intent("broadcast.msg.check_password");
				i.putExtra("address", connectAddress);
				i.putExtra("port", port);
				i.putExtra("name", selectDeviceName);
				i.putExtra("type", "video");
				i.setPackage(context.getPackageName());
				i.putExtra("password", password);
				context.sendBroadcast(i);

			}
		});

		holder.linkSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String connectAddress = devices.get(position).get("address")
						.toString();
				// Setting needs only the address, password and type; port and name are not sent.
				Intent i = new Intent("broadcast.msg.check_password");
				i.putExtra("address", connectAddress);
				String password = "";
				if (devices.get(position).containsKey("password")) {
					password = devices.get(position).get("password").toString();
				}
				i.putExtra("password", password);
				i.putExtra("type", "setting");
				i.setPackage(context.getPackageName());
				context.sendBroadcast(i);

			}
		});

		holder.linkMouse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String connectAddress = devices.get(position).get("address")
						.toString();
				// for demo mouse
				Intent i = new Intent();
				i.putExtra("address", connectAddress);
				i.setClass(context, SensorDemoActivity.class);
				// Starting an activity from a context that may not be an Activity needs
				// FLAG_ACTIVITY_NEW_TASK.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);

			}
		});

		return convertView;
	}

	public void refresh(List<Map<String, Object>> list) {
		// Keeps the caller's list by reference; later changes to it show after the next notify.
		this.devices = list;
		notifyDataSetChanged();
	}

	static class ViewHolder {
		ImageView icon;
		TextView text;
		TextView linkBtn;

		TextView linkVideo;
		TextView linkControl;
		TextView linkSetting;
		TextView linkMouse;
	}
}
