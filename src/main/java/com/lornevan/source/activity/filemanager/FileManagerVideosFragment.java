/*
 * Lists the videos that MediaStore knows on external storage in a grid and sends the tapped one to
 * a device through Common.showFileTranWindow. initLayout sets up the grid and starts a background
 * thread that runs setVideoList. For each video whose file still exists, setVideoList finds or
 * builds a thumbnail and posts a growing copy of the list to handler, which replaces videosList
 * and redraws. Clicks read videosList, so they act on the most recently delivered list.
 */
package com.lornevan.source.activity.filemanager;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.lornevan.projector_source.R;
import com.lornevan.source.activity.BaseFragment;
import com.lornevan.source.activity.SourceMainNewActivity;
import com.lornevan.source.adapter.videosAdapter;
import com.lornevan.source.utils.Common;
import com.lornevan.source.utils.CommonTitle;
import com.lornevan.source.utils.VideoBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileManagerVideosFragment extends BaseFragment {
	private static final String TAG = "VideosActivity";
	private GridView videoGridView;
	private videosAdapter adapter;
	/**
	 * The latest list delivered by handler; it is only assigned on the main thread.
	 */
	private ArrayList<VideoBean> videosList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.videos, container, false);
        return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initLayout();
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		// After the base handling, back returns to FileManagerFragment.
		CommonTitle.changeCurrentFragment(new FileManagerFragment(), getActivity());
	};
	
	public void initLayout() {
		((SourceMainNewActivity) getActivity()).configBottom(true);
		((SourceMainNewActivity) getActivity()).changeBottomStyle("7");
		CommonTitle.initTitleLayout(R.drawable.menu_back,getString(R.string.text_f_video_title), getActivity(), "file_video");
		videoGridView = (GridView) getActivity().findViewById(R.id.videoGridView);
		adapter = new videosAdapter(getActivity(),new ArrayList<VideoBean>());
		videoGridView.setAdapter(adapter);
		// The query runs off the main thread because each video needs a separate thumbnail query
		// and may need a thumbnail decoded from the file.
		new Thread(new Runnable() {
			@Override
			public void run() {
				setVideoList();
			}
		}).start();
		
		videoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View anchorView, int position, long id) {
				final String path = videosList.get(position).getFilePath();
				// Only the tapped video stays selected; closing the transfer window clears every
				// selection.
				for(VideoBean v:videosList){
					v.setSelected(0);
				}
				videosList.get(position).setSelected(1);
				adapter.refresh(videosList);
				// An empty selected IP means no device is chosen yet, so the device picker opens
				// first and the picked entry's address and name are used.
				if("".equals(Common.getSelectedIp())) {
					((SourceMainNewActivity) getActivity()).showDeviceSelectPopUp(anchorView,
							new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
									SourceMainNewActivity activity = (SourceMainNewActivity) getActivity();
									List<Map<String, Object>> list = activity.getBoxList();
									String ip = list.get(position).get("address").toString();
									// A device whose system_type is WD gets a fixed address
									// instead of the listed one.
									if ("WD".equals(list.get(position).get("system_type"))) {
										ip = "192.168.49.1";	
									} 	
									((SourceMainNewActivity) getActivity()).getPopupWindow().dismiss();
									
									Common.showFileTranWindow(getActivity(), anchorView, new PopupWindow.OnDismissListener() {
										@Override
										public void onDismiss() {
											for(VideoBean v:videosList){
												v.setSelected(0);
											}
											adapter.refresh(videosList);
										}
									}, ip, list.get(position).get("name").toString(), path);
								}
							});
				} else { 
					Common.showFileTranWindow(getActivity(), anchorView, new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							for(VideoBean v:videosList){
								v.setSelected(0);
							}
							adapter.refresh(videosList);
						}
					},Common.getSelectedIp(),Common.getSelectedName(), path);
				}
			}
		});
	}
	
	
	/**
	 * Builds VideoBean entries from MediaStore rows and delivers them through handler after each
	 * file that exists.
	 */
	private void setVideoList(){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		ArrayList<VideoBean> found = new ArrayList<VideoBean>();
		String[] thumbColumns = new String[]{MediaStore.Video.Thumbnails.DATA,
				MediaStore.Video.Thumbnails.VIDEO_ID};
		String[] mediaColumns = new String[]{MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE,
				MediaStore.Video.Media.DURATION, 
				MediaStore.Video.Media.MIME_TYPE,
				MediaStore.Video.Media.DISPLAY_NAME};
		// No selection or sort order is given, so every external video row is read in the
		// provider's default order.
		Cursor cursor = getActivity().managedQuery(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				mediaColumns, null, null,null);
		if (cursor == null) return;
		if (cursor.moveToFirst()) {
			do {
				VideoBean info = new VideoBean();
				int id = cursor.getInt(cursor
						.getColumnIndex(MediaStore.Video.Media._ID));
				// Once the fragment has lost its activity the scan stops, since the thumbnail
				// query needs it.
				if(getActivity() == null) return;
				// Looks up a stored thumbnail by VIDEO_ID; tpath stays empty when there is none.
				Cursor thumbCursor = getActivity().getContentResolver().query(
						MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
						thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID+ "="+ id, null, null);
				String tpath = "";
				if (thumbCursor.moveToFirst()) {
					tpath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
				}
				thumbCursor.close();
				String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
				String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
				long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
				String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
				String type = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
				// Without a stored thumbnail, a mini thumbnail is generated from the video file
				// itself, and the empty tpath is still stored as the thumbnail path.
				if("".equals(tpath)){
					Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
					info.setSmallImage(bitmap);
				}
				info.setFilePath(filePath);
				info.setSmfilePath(tpath);
				info.setFileName(name);
				info.setMimeType(type);
				info.setTitle(title);
				info.setDuration(duration);
				info.setSelected(0);
				// Rows whose file no longer exists on disk are skipped.
				if(new File(filePath).exists()){
					found.add(info);
					// A copy is posted so the main thread never holds the list this thread keeps
					// appending to; after the third existing video, for example, the message
					// carries three items and the grid fills in step by step.
					handler.obtainMessage(0, new ArrayList<VideoBean>(found)).sendToTarget();
					System.out.println(tpath+"\n"+filePath+"\n"+title+"\n"+name+"\n"+type+"\n"+duration);
				}
				} while (cursor.moveToNext());
			}
	}
	
	private Handler handler = new Handler(){
		// Runs on the main thread, takes the list copy carried by the message and redraws from it.
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			videosList = (ArrayList<VideoBean>) msg.obj;
			adapter.refresh(videosList);
		}
	};
}
