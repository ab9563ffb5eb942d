/*
 * Lists the videos in external media storage in a grid. On a tap it serves the video's folder
 * through a local busybox httpd, then opens the play screen with the file's path and name. The
 * list is built on a worker thread in two passes. The first pass reads MediaStore rows with any
 * stored thumbnail path; the second generates thumbnails for entries that have none. The handler
 * refreshes the grid after each pass. A tap first ends each listed httpd process, then starts one
 * for the chosen folder. Back returns to the main operation screen.
 */
package com.lornevan.source.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lornevan.projector_source.R;
import com.lornevan.source.adapter.videosAdapter;
import com.lornevan.source.utils.CommonTitle;
import com.lornevan.source.utils.Constants;
import com.lornevan.virtualdisplay.util.ShellUtils;
import com.lornevan.source.utils.VideoBean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class VideosFragment extends BaseFragment{
	private static final String TAG = "VideosActivity";
	private GridView videoGridView;
	private videosAdapter adapter;
	private ArrayList<VideoBean> videosList;
	private Activity activity;
	/**
	 * Any message refreshes the adapter from videosList, which the worker thread assigns before
	 * each send.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			adapter.refresh(videosList);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.videos, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initLayout();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		CommonTitle.changeCurrentFragment(new MainOperationFragment(), activity);
	}
	
	public void initLayout(){
		activity = getActivity();
		((SourceMainNewActivity) activity).configBottom(true);
		((SourceMainNewActivity) activity).changeBottomStyle("2");
		CommonTitle.initTitleLayout(R.drawable.menu_back,
				getString(R.string.text_f_video_title),activity,
				"video");
		videoGridView = (GridView) activity.findViewById(R.id.videoGridView);
		// The adapter starts empty; the worker thread's messages fill it.
		adapter = new videosAdapter(activity, new ArrayList<VideoBean>());
		videoGridView.setAdapter(adapter);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The first refresh shows the list with the stored thumbnails. addVideoThumbList
				// then fills missing thumbnails into the same VideoBean objects, and the second
				// refresh redraws them.
				videosList = getVideoList();
				handler.obtainMessage().sendToTarget();
				addVideoThumbList();
				handler.obtainMessage().sendToTarget();
			}
		}).start();
		videoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
                // Read on the UI thread, then used by the worker thread for the httpd root and for
                // the play fragment's arguments.
                String filePath = videosList.get(arg2).getFilePath();
                String parentPath = new File(filePath).getParent();
                String fileName = videosList.get(arg2).getFileName();
                
				// The shell commands wait on processes, so they run off the UI thread; the play
				// screen is opened back on it once httpd serves the folder.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// One string per output line of the process listing, filtered to lines
						// containing httpd.
						String[] resultStrs = ShellUtils.execCommand("/data/data/com.lornevan.projector_source" + File.separator + "busybox ps | grep httpd").successMsgStrs;
						Log.i(TAG, "current process list is: " + Arrays.toString(resultStrs));

						// 结束已存在的httpd进程：每行第一个非空字段为进程号
						int count;
						// For a line such as "  812 root  1234 S busybox httpd", the leading empty
						// fields are skipped. "812" is the first non-empty field, so count goes
						// from 1 to 2 and kill -12 812 is sent with a 3000 timeout. Later fields
						// push count past 2 and are ignored.
						for (String str : resultStrs) {
							count = 1;
							String[] eachStrs = str.split(" ");
							for (String eachStr : eachStrs) {
								if (eachStr.trim().equals("")) {
									continue;
								}
								count++;
								if (count == 2) {

									Log.i(TAG, "has existed process: " + str);
									String[] killResultStrs = new String[0];
									try {
										Log.i(TAG, "start kill-process:" + eachStr);
										killResultStrs = ShellUtils.execCommand(new String[] { "kill -12 " + Integer.parseInt(eachStr) }, 3000).successMsgStrs;
									} catch (IOException e) {
										e.printStackTrace();
									}
									Log.i(TAG, "kill-httpd " + Arrays.toString(killResultStrs));
								}
							}
						}

						// Starts httpd on Constants.HTTPD_PORT with the video's parent folder as
						// the root. The folder is single-quoted for the shell, and each quote
						// inside it becomes '\'' so the quoting closes, escapes the quote and
						// reopens: /sdcard/a'b becomes '/sdcard/a'\''b'.
						ShellUtils.CommandResult log = ShellUtils.execCommand("/data/data/com.lornevan.projector_source" + File.separator + "busybox httpd -p " + Constants.HTTPD_PORT + " -h "
								+ "'" + parentPath.replace("'", "'\\''") + "'");
						Log.e(TAG, filePath+log.errorMsg+"--"+log.successMsg);
						// The fragment transaction is run back on the UI thread once httpd has
						// been started.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								FragmentManager fm = activity.getFragmentManager();
								FragmentTransaction transaction = fm.beginTransaction();
								/** 创建要显示的fragment的对象*/
								VideosPlayFragment video_play=new VideosPlayFragment();
								Bundle args=new Bundle();
								args.putString("filePath", filePath);
								args.putString("fileName", fileName);
								args.putString("fileType", "video_play");
								video_play.setArguments(args);
								transaction.replace(R.id.main_content, video_play);
								transaction.commit();
							}
						});
					}
				}).start();
			}
		});
	}

	/**
	 * Queries MediaStore for all external videos and builds a VideoBean for each row whose file
	 * exists on disk. For each row, a second query looks up a thumbnail row by VIDEO_ID and stores
	 * its DATA path, or "" when there is none. Returns null if the main query gives no cursor or
	 * the fragment's activity is gone.
	 */
	private ArrayList<VideoBean> getVideoList() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		ArrayList<VideoBean> videosList_get = new ArrayList<VideoBean>();

		String[] thumbColumns = new String[] { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID };

		String[] mediaColumns = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DISPLAY_NAME };

		String condition = null;

		Cursor cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaColumns, condition, null, null);
		if (cursor == null)
			videosList_get = null;
		else {
			if (cursor.moveToFirst()) {
				do {
					VideoBean info = new VideoBean();
					// The _ID column links the video to its thumbnail rows.
					int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));

					if(activity == null){
						return null;
					}
					Cursor thumbCursor = activity.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id, null, null);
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

					// An empty path marks a missing thumbnail; addVideoThumbList relies on exactly
					// "" to pick the videos whose thumbnails it generates.
					if ("".equals(tpath)) {
						info.setSmallImage(null);
					}

					info.setFilePath(filePath);
					info.setSmfilePath(tpath);
					info.setFileName(name);
					info.setMimeType(type);
					info.setTitle(title);
					info.setDuration(duration);
					File file = new File(filePath);
					// Rows that are still indexed but whose file no longer exists are left out.
					if(file.exists())
						videosList_get.add(info);

				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return videosList_get;
	}
	
	/**
	 * For each video with an empty thumbnail path, builds a MINI_KIND frame from the video file
	 * itself and stores it as the bean's small image. It runs on the worker thread, because each
	 * call reads the video.
	 */
	private void addVideoThumbList() {
		// No list when the query gave no cursor or the fragment had left.
		if (videosList == null) {
			return;
		}
		for (int i = 0; i < videosList.size(); i++) {

			VideoBean videoBean = videosList.get(i);
			if ("".equals(videoBean.getSmfilePath())) {
				Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoBean.getFilePath(), MediaStore.Video.Thumbnails.MINI_KIND);
				videoBean.setSmallImage(bitmap);
			}
		}
	}
	
	

}
