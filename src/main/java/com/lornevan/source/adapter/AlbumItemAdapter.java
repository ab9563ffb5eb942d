package com.lornevan.source.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.lornevan.projector_source.R;
import com.lornevan.source.utils.PhotoUpImageItem;

import java.util.List;

/**
 * Thumbnail grid of one album's images; the picked image shows a check.
 */
public class AlbumItemAdapter extends BaseAdapter {

	private List<PhotoUpImageItem> items;
	private Context context;

	public AlbumItemAdapter(List<PhotoUpImageItem> items, Context context) {
		this.items = items;
		this.context = context;
	}

	/**
	 * The shared image loader, configured on first use.
	 */
	static ImageLoader imageLoader(Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		return loader;
	}

	public void refresh(List<PhotoUpImageItem> items) {
		this.items = items;
		notifyDataSetChanged();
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
		}
		PhotoUpImageItem item = items.get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.item_image);
		imageLoader(context).displayImage("file://" + item.getImagePath(), image);
		((TextView) convertView.findViewById(R.id.item_name)).setText(item.getImageName());
		((CheckBox) convertView.findViewById(R.id.item_selected)).setChecked(item.isSelected());
		return convertView;
	}
}
