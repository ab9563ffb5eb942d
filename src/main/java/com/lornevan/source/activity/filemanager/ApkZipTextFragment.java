/*
 * Shows the files of one category, chosen by a type string of "apk", "txt" or "zip", in a list and
 * sends a tapped file to a box. The type travels in the fragment arguments: onCreateView reads it
 * back, and onActivityCreated then calls initLayout, which maps it to a title and a list of file
 * extensions. ScanTypeFileAsyncTask fills the shared adapter with the matching files. A tap marks
 * one row as selected and opens the file transfer window, with a device pick first when the stored
 * selected ip is the empty string. Dismissing that window clears the marks again.
 */
package com.lornevan.source.activity.filemanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.lornevan.projector_source.R;
import com.lornevan.source.activity.BaseFragment;
import com.lornevan.source.activity.ScanTypeFileAsyncTask;
import com.lornevan.source.activity.SourceMainNewActivity;
import com.lornevan.source.adapter.ApkZipTextAdapter;
import com.lornevan.source.utils.Common;
import com.lornevan.source.utils.CommonTitle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApkZipTextFragment extends BaseFragment {
	private String type;
	private static final String TAG = "==ApkZipTextFragment==";
	private ListView apkziptextListView;
	private ApkZipTextAdapter adapter;
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {

		};
	};
	/**
	 * Puts the type in a Bundle under "type" as well as in the field; onCreateView overwrites the
	 * field from that Bundle, so the Bundle copy is the one that counts.
	 */
	public ApkZipTextFragment(String type) {
		super();
		this.type = type;
		Log.i(TAG, "file type is :" + type);
		Bundle args = new Bundle();
		args.putString("type", type);
		setArguments(args);
	}	

	/** The framework's constructor when it restores the fragment; the type is in the arguments. */
	public ApkZipTextFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		// initLayout calls type.equals, so the field has to be set here, before onActivityCreated
		// runs.
		type = getArguments().getString("type");
		return inflater.inflate(R.layout.apkziptext, container,false);
	}	
	/**
	 * Going back returns to the category grid by swapping in a new FileManagerFragment.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		CommonTitle.changeCurrentFragment(new FileManagerFragment(),getActivity());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		// onActivityCreated runs after onCreateView, so the views of the inflated layout can be
		// found through the activity here.
		initLayout();
	}
	
	public void initLayout(){
		((SourceMainNewActivity)getActivity()).configBottom(true);
		((SourceMainNewActivity)getActivity()).changeBottomStyle("7");
		// For any other type string, title stays null and types stays empty, so the title layout
		// gets null and the scan gets no extensions.
		String title = null;
		List<String> types = new ArrayList<String>();
		if(type.equals("zip")){
			title = getString(R.string.text_f_zip_title);
			types.add(".zip");
			types.add(".rar");
		}else if(type.equals("apk")){
			title = getString(R.string.text_f_apk_title);
			types.add(".apk");
		}else if(type.equals("txt")){
			title = getString(R.string.text_f_text_title);
			types.add(".txt");
			types.add(".pptx");
			types.add(".xls");
			types.add(".doc");
			types.add(".docx");
			types.add(".xlsx");
			types.add(".pdf");
			types.add(".dps");
			types.add(".wps");
		}
		CommonTitle.initTitleLayout(R.drawable.menu_back, title, getActivity(), type);
		this.apkziptextListView = (ListView) this.getActivity().findViewById(R.id.apkziptextList);
		// The adapter starts empty. The task gets the list view, this adapter, the progress bar
		// and the extensions, and the rows arrive from it after initLayout has returned.
		adapter = new ApkZipTextAdapter(getActivity(), new ArrayList<Map<String,Object>>());
		apkziptextListView.setAdapter(adapter);
		ProgressBar pb = (ProgressBar) this.getActivity().findViewById(R.id.scanTypeFileProgressBar);
		ScanTypeFileAsyncTask task = new ScanTypeFileAsyncTask(apkziptextListView,adapter,pb,types);
		// The argument 1000 is passed to the task as it is.
		task.execute(1000);	
		apkziptextListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Works on the adapter's own list of maps: every "selected" is set to 0, then the
				// tapped row gets 1, so at most one row is marked. fileList is final so the
				// dismiss listeners below can reset the same maps.
				final List<Map<String,Object>> fileList = adapter.getArrayList();
				for(Map<String,Object> map : fileList){
					map.put("selected", 0);
				}	
				fileList.get(position).put("selected", 1);
				adapter.refresh(fileList);
				// The path comes from the "filePath" entry of the tapped row's map.
				String path = ((Map<String, Object>) parent.getItemAtPosition(position)).get("filePath").toString();
				Log.i(TAG, path);
				if("".equals(Common.getSelectedIp())){	
					((SourceMainNewActivity)getActivity()).showDeviceSelectPopUp(view,new AdapterView.OnItemClickListener() {
						
						@Override
						public void onItemClick(AdapterView<?> pp, View view,
								int position, long id) {
						// This position is the index in the device popup, not the file position it
						// shadows; it picks the box whose "address" and "name" are used.
						SourceMainNewActivity mainActivity = (SourceMainNewActivity) getActivity();
						List<Map<String, Object>> lis = mainActivity.getBoxList();
						String ip = lis.get(position).get("address").toString();
						// For a box whose system_type is "WD", a fixed address replaces the one in
						// its "address" entry.
						if("WD".equals(lis.get(position).get("system_type"))){
							ip = "192.168.49.1";
						}
						((SourceMainNewActivity)getActivity()).getPopupWindow().dismiss();	
						Common.showFileTranWindow(getActivity(),view, new PopupWindow.OnDismissListener() {							
							@Override
							public void onDismiss() {
								// Closing the transfer window clears every mark and refreshes, so
								// no row stays selected.
								for(Map<String,Object> map : fileList){
									map.put("selected", 0);
								}	
								adapter.refresh(fileList);								
								}
							},ip,lis.get(position).get("name").toString(),path);						
						}
					});
				}else{
					// A stored selected ip skips the device pick; the stored ip and name are
					// passed straight to the transfer window.
					Common.showFileTranWindow(getActivity(),view, new PopupWindow.OnDismissListener() {
						
						@Override
						public void onDismiss() {
							for(Map<String,Object> map : fileList){
								map.put("selected", 0);
							}	
							adapter.refresh(fileList);
							
						}
					},Common.getSelectedIp(),Common.getSelectedName(),path);
				}
			}
		});
	}
}
