/*
 * Binds device entries, stored as maps, to selectable rows showing name, icon, a radio button and
 * a signal icon. Devices of type "WD" show a text status in place of the signal icon. Every
 * numeric value is read as text and parsed, so each must be an integer string or a number.
 */
package com.lornevan.source.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lornevan.projector_source.R;

import java.util.List;
import java.util.Map;

public class DeviceListNewAdapter extends BaseAdapter {

	private Context context;

	private List<Map<String, Object>> devices;

	public DeviceListNewAdapter(Context c, List<Map<String, Object>> d) {

		this.context = c;
		this.devices = d;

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

	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			convertView = View.inflate(context,
					R.layout.main_connect_device_item_layout, null);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.linkNewType);// 设备图标
			holder.text = (TextView) convertView
					.findViewById(R.id.deviceListNewName);
			holder.radio = (RadioButton) convertView
					.findViewById(R.id.deviceRadioBtn);//选中图标
			holder.rssi = (ImageView) convertView
					.findViewById(R.id.deviceWifiStatus); //信号图标
			holder.wdStatus = (TextView) convertView
					.findViewById(R.id.deviceWdStatus);

			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		String name = devices.get(position).get("name").toString();
		int icon = Integer.parseInt(devices.get(position).get("icon").toString());
		// "rssi" holds a drawable resource id for the signal icon, not a raw signal strength,
		// since it goes straight to setImageResource.
		int rssi = Integer.parseInt(devices.get(position).get("rssi").toString());
		int selected = Integer.parseInt(devices.get(position).get("selected").toString());
		String system_type = devices.get(position).get("system_type").toString();

		holder.text.setText(name);
		holder.icon.setImageResource(icon);
		// Only a value of 1 checks the radio; any other value unchecks it.
		holder.radio.setChecked(selected == 1);
		holder.rssi.setImageResource(rssi);
		
		// Only WD entries need a "wd_status" key; other types never read it.
		if ("WD".equals(system_type)) {

			int wd_status = Integer.parseInt(devices.get(position)
					.get("wd_status").toString());
			
			holder.wdStatus.setVisibility(View.VISIBLE);
			holder.wdStatus.setText(getWDStatus(wd_status));
			holder.rssi.setVisibility(View.GONE);
			
		} else {
			
			holder.wdStatus.setVisibility(View.GONE);
			holder.rssi.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	public void refresh(List<Map<String, Object>> list) {
		this.devices = list;
		notifyDataSetChanged();
	}

	static class ViewHolder {
		ImageView icon;
		TextView text;
		RadioButton radio;
		ImageView rssi;
		TextView wdStatus;
	}
	
	public String getWDStatus(int wd_status) {

		// Codes outside 0 to 4 fall back to the available text.
		String status = context.getString(R.string.wfd_abalilable);
		switch (wd_status) {
		
		case 0:
			status = context.getString(R.string.wfd_connected);

			break;
		case 1:
			status = context.getString(R.string.wfd_invited);

			break;
		case 2:
			status = context.getString(R.string.wfd_failed);

			break;
		case 3:
			status = context.getString(R.string.wfd_abalilable);

			break;
		case 4:
			status = context.getString(R.string.wfd_unabalilable);

			break;

		}

		// Lowercased using the device's default locale.
		return status.toLowerCase();
	}

}
