package com.lornevan.source.activity;

import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lornevan.source.adapter.ApkZipTextAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Walks external storage off the UI thread for files whose names end with one of the given
 * extensions (any case), skipping hidden files and folders. The Integer given to execute() caps the
 * number of files listed. Each row holds "name", "filePath", "size" and "selected" = 0; the rows go
 * to the adapter and the progress bar hides when the walk ends.
 */
public class ScanTypeFileAsyncTask extends AsyncTask<Integer, Void, List<Map<String, Object>>> {

	private ListView listView;
	private ApkZipTextAdapter adapter;
	private ProgressBar progressBar;
	private List<String> types;

	public ScanTypeFileAsyncTask(ListView listView, ApkZipTextAdapter adapter, ProgressBar progressBar, List<String> types) {
		this.listView = listView;
		this.adapter = adapter;
		this.progressBar = progressBar;
		this.types = types;
	}

	@Override
	protected void onPreExecute() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected List<Map<String, Object>> doInBackground(Integer... max) {
		List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
		scan(Environment.getExternalStorageDirectory(), files, max[0]);
		return files;
	}

	private void scan(File dir, List<Map<String, Object>> files, int max) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File f : children) {
			if (files.size() >= max || isCancelled()) {
				return;
			}
			if (f.isHidden()) {
				continue;
			}
			if (f.isDirectory()) {
				scan(f, files, max);
			} else if (matches(f.getName())) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("name", f.getName());
				row.put("filePath", f.getAbsolutePath());
				row.put("size", Formatter.formatFileSize(progressBar.getContext(), f.length()));
				row.put("selected", 0);
				files.add(row);
			}
		}
	}

	private boolean matches(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		for (String type : types) {
			if (lower.endsWith(type.toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onPostExecute(List<Map<String, Object>> files) {
		progressBar.setVisibility(View.GONE);
		adapter.refresh(files);
		listView.setSelection(0);
	}
}
