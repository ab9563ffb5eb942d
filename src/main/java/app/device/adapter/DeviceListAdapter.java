/*
 * Binds a list of DeviceItem objects to list rows. Each row shows the device name, its IP in
 * parentheses, and a radio icon that mirrors the item's selected flag. getView reuses recycled
 * rows through a ViewHolder kept in the row's tag. The adapter keeps the caller's list and
 * DeviceItem objects, so tapping a radio flips selected on those same objects, and getCount and
 * getItem always read the list's current contents.
 */
package app.device.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevan.projector_source.R;

import java.util.List;

import app.device.model.DeviceItem;

public class DeviceListAdapter extends BaseAdapter {
    /**
     * Stored as passed in, so the caller can read the selections made in the list straight from
     * its own DeviceItem objects.
     */
    public List<DeviceItem> items;
    public LayoutInflater inflater;

    /**
     * @param items List<DeviceItem>
     */
    public DeviceListAdapter(Context context, List<DeviceItem> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Only a freshly created row is inflated and has its child views looked up. The holder
            // is saved as the row's tag so that a recycled row skips findViewById.
            convertView = inflater.inflate(R.layout.muti_device_list_iterm, null);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);

            holder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
            holder.deviceIp = (TextView) convertView.findViewById(R.id.device_ip);
            holder.radio = (ImageView) convertView.findViewById(R.id.radio);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        // Binding runs for new and recycled rows alike, because a recycled row still shows the
        // text of the position it last displayed.
        holder.deviceName.setText(items.get(position).name);
        holder.deviceIp.setText("(" + items.get(position).ip + ")");

        // The icon is set on both branches, since a recycled row would otherwise keep the previous
        // item's checked state.
        if (items.get(position).selected) {
            holder.radio.setImageResource(R.drawable.svg_check_radio);
        } else {
            holder.radio.setImageResource(R.drawable.svg_uncheck_radio);
        }

        // A new listener replaces the recycled row's old one on every bind, so the captured
        // position always matches the item currently shown. The click flips the flag and swaps the
        // image in place, without notifyDataSetChanged.
        holder.radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView image = (ImageView) v;
                if (items.get(position).selected) {
                    items.get(position).selected = false;
                    image.setImageResource(R.drawable.svg_uncheck_radio);
                } else {
                    items.get(position).selected = true;
                    image.setImageResource(R.drawable.svg_check_radio);
                }
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever items are inserted or removed.
        return position;
    }

    public final class ViewHolder {
        public TextView deviceName;
        public TextView deviceIp;
        public ImageView radio;
    }

}
