package com.lornevan.source.activity;

import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lornevan.source.adapter.VideoFileListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Looks through the shared storage for video files (at most the given count) and shows them in the
 * list once done, hiding the progress bar.
 */
public class ScanFileAsyncTask extends AsyncTask<Integer, Void, List<File>> {
	private static final String[] VIDEO_TYPES = { ".mp4", ".mkv", ".avi", ".3gp", ".mov", ".flv", ".wmv", ".ts", ".rmvb", ".m4v" };

	private final ListView listView;
	private final VideoFileListAdapter adapter;
	private final ProgressBar progressBar;

	public ScanFileAsyncTask(ListView listView, VideoFileListAdapter adapter, ProgressBar progressBar) {
		this.listView = listView;
		this.adapter = adapter;
		this.progressBar = progressBar;
	}

	@Override
	protected List<File> doInBackground(Integer... max) {
		List<File> found = new ArrayList<File>();
		scan(Environment.getExternalStorageDirectory(), found, max[0]);
		return found;
	}

	private void scan(File dir, List<File> found, int max) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File f : children) {
			if (found.size() >= max) {
				return;
			}
			if (f.getName().startsWith(".")) {
				continue;
			}
			if (f.isDirectory()) {
				scan(f, found, max);
			} else {
				String name = f.getName().toLowerCase(Locale.US);
				for (String type : VIDEO_TYPES) {
					if (name.endsWith(type)) {
						found.add(f);
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onPostExecute(List<File> files) {
		progressBar.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		adapter.refresh(files);
	}
}
