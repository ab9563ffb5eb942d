/*
 * Lists the device's audio files and sends a tapped one to a box. initLayout sets up the bottom
 * bar and the title, binds an empty MusicsAdapter, attaches the tap handler and then starts a
 * background thread that runs queryMusicList. That query reads the media store and, after each
 * row, posts a copy of the growing list to the handler. The handler runs on the thread that
 * created it, stores the copy in musicsList and refreshes the adapter. The tap handler and the
 * dismiss listeners all work on musicsList, so they see the last list the handler delivered.
 */
package com.lornevan.source.activity.filemanager;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lornevan.projector_source.R;
import com.lornevan.source.activity.BaseFragment;
import com.lornevan.source.activity.SourceMainNewActivity;
import com.lornevan.source.adapter.MusicsAdapter;
import com.lornevan.source.utils.Common;
import com.lornevan.source.utils.CommonTitle;
import com.lornevan.source.utils.VideoBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileManagerMusicsFragment extends BaseFragment {	
	private ListView musicsListView;
	private MusicsAdapter adapter;
	/**
	 * The handler replaces this list as a whole on each message, and nothing here appends to it.
	 */
	private ArrayList<VideoBean> musicsList;
	private static final String TAG = "==MusicsFragment==";	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Each message carries its own copy, so musicsList shares no list object with the
			// query's local list while that list keeps growing.
			musicsList = (ArrayList<VideoBean>) msg.obj;
			adapter.refresh(musicsList);
		};
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.musics, container,false);
	}
	public void onBackPressed() {
		super.onBackPressed();
		CommonTitle.changeCurrentFragment(new FileManagerFragment(),getActivity());
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		initLayout();
	}
	public void initLayout(){
		((SourceMainNewActivity)getActivity()).configBottom(true);
		((SourceMainNewActivity)getActivity()).changeBottomStyle("7");
		// The title layout is keyed by "file_music".
		CommonTitle.initTitleLayout(R.drawable.menu_back,getString(R.string.text_f_music_title), getActivity(),"file_music");
		this.musicsListView = (ListView) this.getActivity().findViewById(R.id.musicsList);
		adapter = new MusicsAdapter(getActivity(), new ArrayList<VideoBean>());
		musicsListView.setAdapter(adapter);
		// musicsList stays null until the handler assigns it. Rows only exist after the
		// handler has refreshed the adapter with that list.
		musicsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The path is read into a final local, before the selection changes, so the nested
				// listeners can use it later.
				final String filePath = musicsList.get(position).getFilePath();	
				// Every item is set to 0 and then the tapped one to 1, so at most one row shows as
				// selected.
				for(VideoBean m : musicsList){
					m.setSelected(0);
				}
				musicsList.get(position).setSelected(1);
				adapter.refresh(musicsList);
				if("".equals(Common.getSelectedIp())){	
					((SourceMainNewActivity)getActivity()).showDeviceSelectPopUp(view,new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> pp, View view,
								int position, long id) {
							// This position is the index in the device popup, not the list
							// position it shadows; it picks the box whose address and name are
							// used.
							SourceMainNewActivity mainActivity = (SourceMainNewActivity) getActivity();
							List<Map<String,Object>> lis = mainActivity.getBoxList();
							String ip = lis.get(position).get("address").toString(); 
							// For a box whose system_type is "WD", a fixed address replaces its
							// "address" entry.
							if("WD".equals(lis.get(position).get("system_type"))){
								ip = "192.168.49.1";
							}
							((SourceMainNewActivity)getActivity()).getPopupWindow().dismiss();	
							Common.showFileTranWindow(getActivity(),view, new PopupWindow.OnDismissListener() {							
								@Override
								public void onDismiss() {
									// Closing the transfer window sets every item back to 0 and
									// redraws the list.
									for(VideoBean m : musicsList){
										m.setSelected(0);
									}	
									adapter.refresh(musicsList);
									
								}
							},ip,lis.get(position).get("name").toString(),filePath);							
						}
					});
				}else{
					// A stored selected ip skips the device pick; the stored ip and name go
					// straight to the transfer window.
					Common.showFileTranWindow(getActivity(),view, new PopupWindow.OnDismissListener() {
						
						@Override
						public void onDismiss() {
							for(VideoBean m : musicsList){
								m.setSelected(0);
							}	
							adapter.refresh(musicsList);							
						}
					},Common.getSelectedIp(),Common.getSelectedName(),filePath);
				}
				
			}
		});
		// The query runs off the UI thread, and its results reach the views only through the
		// handler's messages.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				queryMusicList();				
			}
		}).start();		
	}
	
	
	/**
	 * Reads external audio of ten MIME types, sorted by DATE_MODIFIED descending. It replaces
	 * musicsList, through the handler, with a copy of the rows read so far.
	 */
	public ArrayList<VideoBean> queryMusicList() {
		// The external audio content uri is rebuilt without changes, so the query targets exactly
		// that uri.
		Uri. Builder builder = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI .buildUpon();
		Uri uri = builder.build();
        // The selection has ten MIME_TYPE=? clauses joined by or, with one selection argument for
        // each. To add or remove a type, both the clause count and the argument array must change,
        // so that the placeholders still match the arguments one for one.
        Cursor ret = this.getActivity().getContentResolver().query(uri , new String[] { BaseColumns._ID,  
		        MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE,   
		        MediaStore.Audio.Media.DURATION,MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,   
		        MediaStore.Audio.Media.YEAR ,MediaStore.Audio.Media.MIME_TYPE,  
		        MediaStore.Audio.Media.SIZE ,MediaStore.Audio.Media.DATA,   
		        MediaStore.Audio.Media.DATE_MODIFIED} ,   
		        MediaStore.Audio.Media.MIME_TYPE+"=? or "
		        +MediaStore.Audio.Media.MIME_TYPE+"=? or "
		        +MediaStore.Audio.Media.MIME_TYPE+"=? or "
		        +MediaStore.Audio.Media.MIME_TYPE+"=? or "
		        +MediaStore.Audio.Media.MIME_TYPE+"=? or "
		        +MediaStore.Audio.Media.MIME_TYPE+"=? or "
		        +MediaStore.Audio.Media.MIME_TYPE+"=? or "
		        +MediaStore.Audio.Media.MIME_TYPE+"=? or "
		        +MediaStore.Audio.Media.MIME_TYPE+"=? or "
		        +MediaStore.Audio.Media.MIME_TYPE+"=?", new String[]{
		        "audio/mpeg","audio/mp4","audio/x-wav","audio/amr","audio/amr-wb","application/ogg","audio/aac","audio/x-ms-wma","audio/aac-adts","audio/quicktime"},
		        MediaStore.Audio.Media.DATE_MODIFIED+" desc"
		        );
		// Rows are collected in a local list, and each handler refresh shows a copy of the list
		// filled so far.
		ArrayList<VideoBean> list = new ArrayList<VideoBean>(); 
		// The finally block closes the cursor even when reading a column throws partway through.
		try {
		// On a fresh cursor the first moveToNext moves to the first row. With no rows it returns
		// false, no message is sent and the adapter stays empty.
		if(ret.moveToNext()){  
		        do {  
		            VideoBean  musicInfo = new VideoBean();  
		            // Column indexes are looked up by name on every row, so the order of the
		            // projection does not matter.
		            musicInfo.setId(ret.getLong(ret.getColumnIndex(BaseColumns._ID)));
		            musicInfo.setFileName(ret.getString(ret.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME))); 		            
		            musicInfo.setTitle(ret.getString(ret.getColumnIndex(MediaStore.Audio.Media.TITLE)));  
		            musicInfo.setDuration(ret.getLong(ret.getColumnIndex(MediaStore.Audio.Media.DURATION)));  
		            musicInfo.setSinger(ret.getString(ret.getColumnIndex(MediaStore.Audio.Media.ARTIST))); 		            
		            musicInfo.setAlbum(ret.getString(ret.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
		            musicInfo.setYear(ret.getInt(ret.getColumnIndex(MediaStore.Audio.Media.YEAR)));  
		            musicInfo.setMimeType(ret.getString(ret.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)));  
		            musicInfo.setFileSize(ret.getLong(ret.getColumnIndex(MediaStore.Audio.Media.SIZE)));  
		            musicInfo.setFilePath(ret.getString(ret.getColumnIndex(MediaStore.Audio.Media.DATA)));  
		            musicInfo.setDateModified(ret.getLong(ret.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED)));  
		            // Each item starts unselected; the tap handler sets 1 on the tapped one.
		            musicInfo.setSelected(0);
		            musicInfo.toString();
		            list.add(musicInfo); 
		            // One message per row: with 3 rows, lists of size 1, 2 and 3 are sent, so the
		            // screen fills in step by step, and n rows cost n copies.
		            handler.obtainMessage(0, new ArrayList<VideoBean>(list)).sendToTarget();
		        } while (ret.moveToNext() );  		         
		    }  
		} finally {
			 if (ret != null) {  
				 ret.close();  
			 }  
		}	
		// The full local list is returned, but the thread that calls this method does not use the
		// return value.
		return list;
	}
}
