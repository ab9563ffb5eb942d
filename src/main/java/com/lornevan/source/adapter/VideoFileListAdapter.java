package com.lornevan.source.adapter;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lornevan.imiserver.jni.JNIUtil;
import com.lornevan.source.activity.SourceMainActivity;
import com.lornevan.source.utils.Constants;
import com.lornevan.virtualdisplay.util.ShellUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * The phone's video files. A tap serves the file's folder over HTTP (busybox httpd on
 * Constants.HTTPD_PORT), asks the box at address:port to play it, and reports the session handle
 * (-1 on failure) with broadcast.msg.video.connect.flag.
 */
public class VideoFileListAdapter extends BaseAdapter {
	private static final String TAG = "VideoFileListAdapter";

	private final SourceMainActivity activity;
	private List<File> files;
	private final String address;
	private final String port;

	public VideoFileListAdapter(SourceMainActivity activity, List<File> files, String address, String port) {
		this.activity = activity;
		this.files = files;
		this.address = address;
		this.port = port;
	}

	public int getCount() {
		return files.size();
	}

	public Object getItem(int position) {
		return files.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(activity, android.R.layout.simple_list_item_1, null);
		}
		final File file = files.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(file.getName());
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play(file);
			}
		});
		return convertView;
	}

	public void refresh(List<File> list) {
		this.files = list;
		notifyDataSetChanged();
	}

	private void play(final File file) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String busybox = "/data/data/" + activity.getPackageName() + File.separator + "busybox";
				ShellUtils.execCommand(new String[] { busybox + " killall httpd",
						busybox + " httpd -p " + Constants.HTTPD_PORT + " -h '" + file.getParent().replace("'", "'\\''") + "'" }, false);
				JNIUtil jni = JNIUtil.getInstance();
				long handle = -1;
				try {
					handle = jni.playVideo(address, Integer.parseInt(port), ":" + Constants.HTTPD_PORT + File.separator
							+ URLEncoder.encode(file.getName(), "utf-8").replaceAll("\\+", "%20"));
				} catch (UnsupportedEncodingException | UnsatisfiedLinkError e) {
					Log.e(TAG, "play " + file + " on " + address, e);
				}
				jni.setHandle(handle);
				jni.setSourceMainActivity(activity);
				Intent i = new Intent("broadcast.msg.video.connect.flag");
				i.putExtra("handle", handle);
				i.putExtra("fileName", file.getName());
				i.putExtra("filePath", file.getAbsolutePath());
				activity.sendBroadcast(i);
			}
		}).start();
	}
}
