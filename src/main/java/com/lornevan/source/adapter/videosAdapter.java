package com.lornevan.source.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevan.projector_source.R;
import com.lornevan.source.utils.VideoBean;

import java.util.ArrayList;

/**
 * Video grid: thumbnail (the made one, else MediaStore's file), title with duration, and a check
 * on the picked video.
 */
public class videosAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<VideoBean> videos;

	public videosAdapter(Context context, ArrayList<VideoBean> videos) {
		this.context = context;
		this.videos = videos;
	}

	public void refresh(ArrayList<VideoBean> videos) {
		this.videos = videos;
		notifyDataSetChanged();
	}

	public int getCount() {
		return videos == null ? 0 : videos.size();
	}

	public Object getItem(int position) {
		return videos.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_media_grid, null);
		}
		VideoBean video = videos.get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.item_image);
		if (video.getSmallImage() != null) {
			image.setImageBitmap(video.getSmallImage());
		} else if (video.getSmfilePath() != null && !"".equals(video.getSmfilePath())) {
			AlbumItemAdapter.imageLoader(context).displayImage("file://" + video.getSmfilePath(), image);
		} else {
			image.setImageResource(R.drawable.album_default_loading_pic);
		}
		((TextView) convertView.findViewById(R.id.item_name)).setText(video.getTitle() + " "
				+ DateUtils.formatElapsedTime(video.getDuration() / 1000));
		((CheckBox) convertView.findViewById(R.id.item_selected)).setChecked(video.getSelected() == 1);
		return convertView;
	}
}
