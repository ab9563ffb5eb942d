package com.lornevan.source.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevan.projector_source.R;
import com.lornevan.source.utils.PhotoUpImageBucket;

import java.util.ArrayList;
import java.util.List;

/**
 * Album grid: each tile shows the album's newest image, its name and its image count.
 */
public class AlbumsAdapter extends BaseAdapter {

	private Context context;
	private List<PhotoUpImageBucket> buckets = new ArrayList<PhotoUpImageBucket>();

	public AlbumsAdapter(Context context) {
		this.context = context;
	}

	public void setArrayList(List<PhotoUpImageBucket> buckets) {
		this.buckets = buckets;
	}

	public int getCount() {
		return buckets.size();
	}

	public Object getItem(int position) {
		return buckets.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_media_grid, null);
			convertView.findViewById(R.id.item_selected).setVisibility(View.GONE);
		}
		PhotoUpImageBucket bucket = buckets.get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.item_image);
		if (!bucket.getImageList().isEmpty()) {
			AlbumItemAdapter.imageLoader(context).displayImage("file://" + bucket.getImageList().get(0).getImagePath(), image);
		}
		((TextView) convertView.findViewById(R.id.item_name)).setText(bucket.bucketName + " (" + bucket.getImageList().size() + ")");
		return convertView;
	}
}
