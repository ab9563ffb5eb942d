package com.lornevan.source.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lornevan.projector_source.R;
import com.lornevan.source.utils.VideoBean;

import java.util.ArrayList;

/**
 * Song list: title, then singer and duration, and a check on the picked song.
 */
public class MusicsAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<VideoBean> musics;

	public MusicsAdapter(Context context, ArrayList<VideoBean> musics) {
		this.context = context;
		this.musics = musics;
	}

	public void refresh(ArrayList<VideoBean> musics) {
		this.musics = musics;
		notifyDataSetChanged();
	}

	public int getCount() {
		return musics == null ? 0 : musics.size();
	}

	public Object getItem(int position) {
		return musics.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_text_row, null);
		}
		VideoBean music = musics.get(position);
		((TextView) convertView.findViewById(R.id.item_name)).setText(music.getTitle());
		((TextView) convertView.findViewById(R.id.item_desc)).setText(music.getSinger() + "  "
				+ DateUtils.formatElapsedTime(music.getDuration() / 1000));
		((CheckBox) convertView.findViewById(R.id.item_selected)).setChecked(music.getSelected() == 1);
		return convertView;
	}
}
