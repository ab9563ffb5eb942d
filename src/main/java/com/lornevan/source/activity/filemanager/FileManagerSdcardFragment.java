/*
 * Browses external storage one directory at a time and passes a chosen file, with a target
 * device's address and name, to Common.showFileTranWindow. scanFile adds a breadcrumb entry to
 * titleList, lists the directory on a background thread and posts the rows to handler tagged with
 * a scan number; handler drops results from older scans, then sorts and redraws. Breadcrumb
 * clicks, the back button and onBackPressed trim titleList and rescan an earlier path. initLayout
 * must run before any scan, since scanFile and handler use the views and adapters it creates.
 */
package com.lornevan.source.activity.filemanager;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornevan.projector_source.R;
import com.lornevan.source.activity.BaseFragment;
import com.lornevan.source.activity.SourceMainNewActivity;
import com.lornevan.source.adapter.FileManagerSdcardAdapter;
import com.lornevan.source.adapter.FileManagerTitleAdapter;
import com.lornevan.source.utils.Common;
import com.lornevan.source.utils.CommonTitle;
import com.lornevan.source.view.HorizontalListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileManagerSdcardFragment extends BaseFragment {
	private TextView noFileText;
	private Button fileButton;
	private ListView fileScanList;
	private ProgressBar fileScanProgressBar;
	/**
	 * Rows of the current listing; each map holds icon, box, name and path, and handler replaces
	 * the whole list when a scan result arrives.
	 */
	private List<Map<String,Object>> files = new ArrayList<Map<String, Object>>();
	/**
	 * Breadcrumb entries (name and path) from the storage root down to the current directory;
	 * scanFile appends to it and the navigation handlers trim it.
	 */
	private List<Map<String,Object>> titleList = new ArrayList<Map<String, Object>>();
	private FileManagerSdcardAdapter adapter;
	private FileManagerTitleAdapter titleAdapter;
	private HorizontalListView titleListView;
	/**
	 * Parent of the last directory the scan thread listed; it is written on that thread and read
	 * by the back button.
	 */
	private String currenPath;
	/**
	 * Raised by one per scan so handler can ignore late results: if scans 3 and 4 overlap and 3
	 * finishes last, its arg1 of 3 does not match 4 and is dropped.
	 */
	private int scanCount;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.file_manager_sdcard, container, false);
        return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initLayout();
	}
	
	public void initLayout() {
		CommonTitle.initTitleLayout(R.drawable.menu_back,Environment.getExternalStorageDirectory().getAbsolutePath(), getActivity(), "filemanager_sdcard");
		fileScanProgressBar = (ProgressBar) getActivity().findViewById(R.id.fileScanProgressBar);
		noFileText = (TextView) getActivity().findViewById(R.id.noFileText);
		fileButton = (Button) getActivity().findViewById(R.id.fileBack);
		titleListView = (HorizontalListView) getActivity().findViewById(R.id.titleListView);
		titleAdapter = new FileManagerTitleAdapter(getActivity(),new ArrayList<Map<String,Object>>());
		titleListView.setAdapter(titleAdapter);
		titleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Example: with titleList [root, A, B], a click on A (position 1) trims it to
				// [root], and scanFile(A) adds A back, giving [root, A].
				String clickPath = titleList.get(position).get("path").toString();
				titleList = titleList.subList(0, position);
				// The parent of the storage root is never scanned, so navigation stops at the
				// root.
				if(!clickPath.equals(Environment.getExternalStorageDirectory().getParent())){
					if(clickPath != null)
						scanFile(clickPath);
				}
			}
		});
		
		fileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(currenPath != null){
					if(!currenPath.equals(Environment.getExternalStorageDirectory().getParent())){
						// Dropping the current entry leaves the parent's entry last; scanFile
						// finds it already present and does not add it twice, e.g. [root, A, B]
						// becomes [root, A] and A is rescanned.
						titleList = titleList.subList(0, titleList.size()-1);
						scanFile(currenPath);
					}
				}
			}
		});
		
		fileScanList = (ListView) getActivity().findViewById(R.id.fileScanList);
		adapter = new FileManagerSdcardAdapter(getActivity(),new ArrayList<Map<String,Object>>());
		fileScanList.setAdapter(adapter);
		fileScanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View anchorView,
					int position, long id) {
				final Object path = files.get(position).get("path");
				if(path != null){
					File file = new File(path.toString());
					if(!file.isDirectory()){
						// Only the clicked row is left with box 1; closing the transfer window
						// sets every row back to 0.
						for(Map<String,Object> map:files){
							map.put("box", 0);
						}
						files.get(position).put("box", 1);
						adapter.refresh(files);
						// An empty selected IP means no device is chosen yet, so a device picker
						// opens first and the picked entry's address and name go to the transfer
						// window.
						if("".equals(Common.getSelectedIp())) {
							((SourceMainNewActivity)getActivity()).showDeviceSelectPopUp(anchorView, new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view,int position, long id) {
									SourceMainNewActivity activity = (SourceMainNewActivity) getActivity();
									List<Map<String, Object>> list = activity.getBoxList();
									String ip = list.get(position).get("address").toString();
									// For a device whose system_type is WD, a fixed address
									// replaces the listed one.
									if ("WD".equals(list.get(position).get("system_type"))) {
										ip = "192.168.49.1";	
									} 	
									((SourceMainNewActivity) getActivity()).getPopupWindow().dismiss();
									
									Common.showFileTranWindow(getActivity(), anchorView, new PopupWindow.OnDismissListener() {
										@Override
										public void onDismiss() {
											for(Map<String,Object> map:files){
												map.put("box", 0);
												adapter.refresh(files);
											}
										}
									}, ip, list.get(position).get("name").toString(), path.toString());
								}
							});
						} else {
							Common.showFileTranWindow(getActivity(), anchorView, new PopupWindow.OnDismissListener() {
								@Override
								public void onDismiss() {
									for(Map<String,Object> map:files){
										map.put("box", 0);
										adapter.refresh(files);
									}
								}
							},Common.getSelectedIp(),Common.getSelectedName(), path.toString());
						}
					}
					else{
						// A directory row opens that directory by scanning it.
						scanFile(path.toString());
					}
				}
			}
		});
		// The first listing is the storage root.
		scanFile(Environment.getExternalStorageDirectory().getAbsolutePath());
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 carries the list that a scan thread filled; only the latest scan's is
			// taken. Sorting and redrawing happen here, on the main thread.
			case 1:
				if(msg.arg1 != scanCount)
					break;
				files = (List<Map<String,Object>>) msg.obj;
				fileScanProgressBar.setVisibility(View.GONE);
				sortFiles(files);
				adapter.refresh(files);
				if(files.size() == 0)
					noFileText.setVisibility(View.VISIBLE);
				else
					noFileText.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		};
	};


	public void onBackPressed() {
		int size = titleList.size();
		// The previous directory is entry size-2; the list is cut before it and the rescan
		// re-appends it, so [root, A, B] becomes [root, A]. With one entry or none, the view
		// returns to FileManagerFragment.
		if(size>=2){
			String clickPath = titleList.get(size-2).get("path").toString();
			titleList = titleList.subList(0, size-2);
			if(!clickPath.equals(Environment.getExternalStorageDirectory().getParent())){
				if(clickPath != null){
					scanFile(clickPath);
				}
			}
		}
		else{
			CommonTitle.changeCurrentFragment(new FileManagerFragment(), getActivity());
		}
	}
	
	
	/**
	 * scan file
	 * 
	 */
	public void scanFile(final String path){
		System.out.println("scan files......");
		Map<String, Object> m = new HashMap<String, Object>();
		// The storage root is shown under a localized title instead of its folder name, both in
		// the header and in the breadcrumb entry.
		boolean flag = path.equals(Environment.getExternalStorageDirectory().getAbsolutePath());
		CommonTitle.setTitle(flag? getString(R.string.text_f_sdcard_sdcard_title):new File(path).getName());
		m.put("name", flag? getString(R.string.text_f_sdcard_sdcard_title):new File(path).getName());
		m.put("path", path);
		// HashMap equality compares the name and path pairs, so rescanning a path that is already
		// in the breadcrumb adds no duplicate.
		if (!titleList.contains(m)) {
			titleList.add(m);
		}
		titleAdapter.refresh(titleList);
		fileScanProgressBar.setVisibility(View.VISIBLE);
		// A fresh list per scan, so rows of the previous directory are not mixed with
		// the new ones.
		final List<Map<String,Object>> scanned = new ArrayList<Map<String, Object>>();
		// The scan number is captured here so the result can be checked against scanCount when it
		// arrives.
		final int scanId = ++scanCount;
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = new File(path);
				// A hidden directory yields no rows; a path that is not a directory yields one row
				// for itself if it is not hidden.
				if(file.isDirectory()&&!file.isHidden()){
					// Only a listed directory updates currenPath.
					currenPath = file.getParent();
					File[] childs = file.listFiles();
					// listFiles() returns null for unreadable directories
					if(childs != null){
						for(File f:childs){
							Map<String, Object> m = new HashMap<String, Object>();
							if(!f.isHidden()){
								if(f.isDirectory()){
									m.put("icon", R.drawable.file);
								}
								else{
									m.put("icon", R.drawable.setting_file);
								}
								m.put("box", 0);
								m.put("name", f.getName());
								m.put("path", f.getAbsolutePath());
								scanned.add(m);
							}
						}
					}
				}
				else{
					if(!file.isHidden()){
						Map<String, Object> m = new HashMap<String, Object>();
						m.put("box", 0);
						m.put("icon", R.drawable.setting_file);
						m.put("name", file.getName());
						m.put("path", file.getAbsolutePath());
						scanned.add(m);
					}
				}
				// The message is posted even when the list is empty, so the progress bar is hidden
				// and noFileText shown.
				handler.obtainMessage(1, scanId, 0, scanned).sendToTarget();
			}
		}).start();
	}
	
	
	/**
	 * sort files
	 * 
	 */
	public void sortFiles(List<Map<String, Object>> files){
		// Rows are grouped by the string form of their icon resource id, which keeps folders and
		// files apart, then ordered by upper-cased name; e.g. "b.txt" and "A.txt" compare as
		// "B.TXT" and "A.TXT", so A.txt comes first.
		Collections.sort(files, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> arg0, Map<String, Object> arg1) {
				String k0 = arg0.get("icon").toString();
				String k1 = arg1.get("icon").toString();
				int k = k0.compareTo(k1);
				if(k == 0){
					String name0 = arg0.get("name").toString().toUpperCase(Locale.getDefault());
					String name1 = arg1.get("name").toString().toUpperCase(Locale.getDefault());
					k = name0.compareTo(name1);
				}
				return k;
			}
	    });
	}
}
