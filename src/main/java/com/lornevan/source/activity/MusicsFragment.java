package com.lornevan.source.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lornevan.projector_source.R;
import com.lornevan.source.activity.filemanager.FileManagerMusicsFragment;
import com.lornevan.source.utils.CommonTitle;
import com.lornevan.source.utils.Constants;
import com.lornevan.virtualdisplay.util.ShellUtils;
import com.lornevan.source.utils.VideoBean;

import java.io.File;

/**
 * The phone's songs, listed as in the file manager; a tap serves the song's folder over the
 * phone's httpd (TCP 23457) and opens VideosPlayFragment to play it on the box or here.
 */
public class MusicsFragment extends FileManagerMusicsFragment {

	private static final String BUSYBOX = "/data/data/com.lornevan.projector_source" + File.separator + "busybox";

	@Override
	public void initLayout() {
		super.initLayout();
		((SourceMainNewActivity) getActivity()).changeBottomStyle("3");
		CommonTitle.initTitleLayout(R.drawable.menu_back, getString(R.string.text_f_music_title), getActivity(), "music");
		ListView musicsListView = (ListView) getActivity().findViewById(R.id.musicsList);
		musicsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final VideoBean music = (VideoBean) parent.getItemAtPosition(position);
				final String parentPath = new File(music.getFilePath()).getParent();
				final Activity activity = getActivity();
				// The shell commands wait on processes, so they run off the UI thread; the play
				// screen is opened back on it once httpd serves the folder.
				new Thread(new Runnable() {
					@Override
					public void run() {
						ShellUtils.execCommand(BUSYBOX + " killall httpd");
						ShellUtils.execCommand(BUSYBOX + " httpd -p " + Constants.HTTPD_PORT + " -h '" + parentPath.replace("'", "'\\''") + "'");
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								VideosPlayFragment musicPlay = new VideosPlayFragment();
								Bundle args = new Bundle();
								args.putString("filePath", music.getFilePath());
								args.putString("fileName", music.getFileName());
								args.putString("fileType", "music_play");
								musicPlay.setArguments(args);
								CommonTitle.changeCurrentFragment(musicPlay, activity);
							}
						});
					}
				}).start();
			}
		});
	}

	@Override
	public void onBackPressed() {
		CommonTitle.changeCurrentFragment(new MainOperationFragment(), getActivity());
	}
}
