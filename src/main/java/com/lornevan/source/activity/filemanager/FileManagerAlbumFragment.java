/*
 * Shows every image from all albums in one grid and sends a tapped image to a box.
 * onActivityCreated sets up the bottom bar and the title, then init binds an empty
 * AlbumItemAdapter, setListener attaches the tap handler and loadData asks PhotoUpAlbumHelper for
 * the albums. The helper's callback appends each album's images to allList and refreshes the
 * adapter with it, so the grid and the tap handler index the same list. A tap selects one image
 * and opens the transfer window, with a device pick first when the stored selected ip is the empty
 * string.
 */
package com.lornevan.source.activity.filemanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.lornevan.projector_source.R;
import com.lornevan.source.activity.BaseFragment;
import com.lornevan.source.activity.SourceMainNewActivity;
import com.lornevan.source.adapter.AlbumItemAdapter;
import com.lornevan.source.utils.Common;
import com.lornevan.source.utils.CommonTitle;
import com.lornevan.source.utils.PhotoUpAlbumHelper;
import com.lornevan.source.utils.PhotoUpImageBucket;
import com.lornevan.source.utils.PhotoUpImageItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileManagerAlbumFragment extends BaseFragment {
	/**
	 * Flat list of the images of every album; once the callback has refreshed the adapter with it,
	 * a grid position is an index into this list.
	 */
	private List<PhotoUpImageItem> allList;
	private GridView gridView ;
	private AlbumItemAdapter adapter;
	private PhotoUpAlbumHelper photoUpAlbumHelper;
	private PhotoUpImageBucket photoUpImageBucket;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.album_item_images, container,false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((SourceMainNewActivity)getActivity()).configBottom(true);
		((SourceMainNewActivity)getActivity()).changeBottomStyle("7");
		CommonTitle.initTitleLayout(R.drawable.menu_back,getString(R.string.text_f_image_title), getActivity(),"file_photo");
		// init has to run before setListener, which uses gridView, and loadData comes last because
		// its callback refreshes the adapter that init creates.
		init();
		setListener();
		loadData();
	}
	private void loadData(){
		// A new list is made on each load, before the helper runs, so the callback appends to an
		// empty list.
		allList = new ArrayList<PhotoUpImageItem>();
        photoUpAlbumHelper = PhotoUpAlbumHelper.getHelper();
        photoUpAlbumHelper.init(getActivity());
		photoUpAlbumHelper.setGetAlbumList(new PhotoUpAlbumHelper.GetAlbumList() {

			@Override
			public void getAlbumList(List<PhotoUpImageBucket> albumList) {
				// Albums are joined in the order the helper gives them; for example, albums of 3
				// and 2 images give 5 items, and the second album's first image sits at position
				// 3.
				for(PhotoUpImageBucket album : albumList){
					System.out.println(album.bucketName);
					allList.addAll(album.getImageList());
				}
				adapter.refresh(allList);
			}
		});
		// Starts the helper, which hands its results to the callback set above; the argument false
		// is passed as it is.
		photoUpAlbumHelper.execute(false);       
       
	}
	/**
	 * Going back returns to the category grid by swapping in a new FileManagerFragment.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		CommonTitle.changeCurrentFragment(new FileManagerFragment(),getActivity());
	}
	private void init() {
		((SourceMainNewActivity)getActivity()).configBottom(true);
		gridView = (GridView) getActivity().findViewById(R.id.album_item_gridv);
		adapter = new AlbumItemAdapter(new ArrayList<PhotoUpImageItem>(),getActivity());
		gridView.setAdapter(adapter);
	}
	private void setListener() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//清除所有选中
				for(PhotoUpImageItem i :allList){
					i.setSelected(false);
				}
				// After the loop only the tapped image is marked, so the grid shows a single
				// selection.
				allList.get(position).setSelected(true);
				adapter.refresh(allList);
				// The path is read into a final local here so the nested listeners can use it
				// after this method has returned.
				final String filePath = allList.get(position).getImagePath();
				if("".equals(Common.getSelectedIp())){	
					((SourceMainNewActivity)getActivity()).showDeviceSelectPopUp(view,new AdapterView.OnItemClickListener() {
						
						@Override
						public void onItemClick(AdapterView<?> pp, View view,
								int position, long id) {
						// This position is the index in the device popup, not the grid position it
						// shadows; it picks the box whose address and name are used.
						SourceMainNewActivity mainActivity = (SourceMainNewActivity) getActivity();
						List<Map<String, Object>> lis = mainActivity.getBoxList();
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
								// Closing the transfer window clears the selection on every image
								// and redraws the grid.
								for(PhotoUpImageItem i :allList){
									i.setSelected(false);
								}	
								adapter.refresh(allList);								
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
							for(PhotoUpImageItem i :allList){
								i.setSelected(false);
							}	
							adapter.refresh(allList);
						}
					},Common.getSelectedIp(),Common.getSelectedName(),filePath);	
				}								
			}
		});
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
