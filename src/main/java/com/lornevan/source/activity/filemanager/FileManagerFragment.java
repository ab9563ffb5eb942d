/*
 * Shows the seven file categories as a grid and opens the matching list screen when one is tapped.
 * getDatas builds one map per category from two parallel arrays of string ids and drawable ids.
 * The click handler's switch maps the same positions to fragments, so the two have to keep the
 * same order: 0 videos, 1 images, 2 music, 3 apk, 4 text, 5 zip, 6 sdcard. changeCurrentFragment
 * puts the chosen fragment in place of whatever main_content holds.
 */
package com.lornevan.source.activity.filemanager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lornevan.projector_source.R;
import com.lornevan.source.activity.BaseFragment;
import com.lornevan.source.activity.MainOperationFragment;
import com.lornevan.source.activity.SourceMainNewActivity;
import com.lornevan.source.adapter.FileManagerAdapter;
import com.lornevan.source.utils.CommonTitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileManagerFragment extends BaseFragment{	
	private GridView fileManagerGridView;
	private FileManagerAdapter adapter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.file_manager_layout, container,false);
	}	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		initLayout();
	}
	
	/**
	 * Going back from the category grid swaps in a new MainOperationFragment.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		CommonTitle.changeCurrentFragment(new MainOperationFragment(),getActivity());
	}	
		
	public void initLayout(){
		((SourceMainNewActivity)getActivity()).configBottom(true);
		((SourceMainNewActivity)getActivity()).changeBottomStyle("7");
		CommonTitle.initTitleLayout(R.drawable.menu_back, getString(R.string.text_f_pick_file),getActivity(),"filemanager");
		// The layout inflated in onCreateView has already been attached by now, so the grid can be
		// found through the activity.
		this.fileManagerGridView = (GridView) getActivity().findViewById(R.id.fileManagerGridView);
		adapter = new FileManagerAdapter(getActivity(),getDatas());
		fileManagerGridView.setAdapter(adapter);
		fileManagerGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is the index into the list from getDatas; positions above 6 fall to
				// default and do nothing.
				switch (position) {
				case 0:
					changeCurrentFragment(new FileManagerVideosFragment());
					break;
				case 1:
					changeCurrentFragment(new FileManagerAlbumFragment());
					break;
				case 2:
					changeCurrentFragment(new FileManagerMusicsFragment());
					break;
				case 3:
					// These three strings are the types ApkZipTextFragment maps to a title and
					// extensions; any other string leaves it with no title and no extensions.
					changeCurrentFragment(new ApkZipTextFragment("apk"));
					break;
				case 4:
					changeCurrentFragment(new ApkZipTextFragment("txt"));
					break;
				case 5:
					changeCurrentFragment(new ApkZipTextFragment("zip"));
					break;
				case 6:
					changeCurrentFragment(new FileManagerSdcardFragment());
					break;
				default:
					break;
				}
			}
		});		
	}	
	public List<Map<String,Object>> getDatas(){
		List<Map<String,Object>> types = new ArrayList<Map<String,Object>>();
		// names and icons are read by the same index, and the loop runs to names.length, so icons
		// must be at least as long as names.
		int[] names = {R.string.text_f_video_title,R.string.text_f_image_title,R.string.text_f_music_title,
				R.string.text_f_apk_title,R.string.text_f_text_title,R.string.text_f_zip_title,R.string.text_f_sdcard_title};
		int[] icons = {R.drawable.filetransfer_video,R.drawable.filetransfer_photo,R.drawable.filetransfer_music,
				R.drawable.filetransfer_apk,R.drawable.filetransfer_file,R.drawable.filetransfer_zip,R.drawable.filetransfer_sd};
		for(int i = 0;i<names.length;i++){
			Map<String,Object> m = new HashMap<String,Object>();
			// Each map holds the drawable id under "icon" and the text under "name"; the string id
			// is turned into text here, not in the adapter.
			m.put("icon", icons[i]);
			m.put("name",getString(names[i]));
			types.add(m);
		}		
		return types;
	}
	
	/**
	 * The transaction goes on no back stack; the screens opened from here return through their own
	 * onBackPressed, which swaps in a new FileManagerFragment.
	 */
	public void changeCurrentFragment(Fragment fg){
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.main_content, fg);
		transaction.commit();
	}
}
