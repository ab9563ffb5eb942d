/*
 * Lists the device's photo albums in a grid and opens a tapped album in AlbumItemFragment. A
 * shared PhotoUpAlbumHelper is set up with the activity and given a callback. When the helper
 * delivers the album buckets, the callback fills the adapter, redraws the grid and keeps the list
 * for clicks. A tap passes the chosen bucket under "imagelist", and back goes to
 * MainOperationFragment.
 */
package com.lornevan.source.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lornevan.projector_source.R;
import com.lornevan.source.adapter.AlbumsAdapter;
import com.lornevan.source.utils.CommonTitle;
import com.lornevan.source.utils.PhotoUpAlbumHelper;
import com.lornevan.source.utils.PhotoUpImageBucket;

import java.io.Serializable;
import java.util.List;

public class AlbumsFragment extends BaseFragment {
	private GridView gridView;
	private PhotoUpAlbumHelper photoUpAlbumHelper;
	private List<PhotoUpImageBucket> list;
	private AlbumsAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.albums_gridview, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    CommonTitle.initTitleLayout(R.drawable.menu_back,
				getString(R.string.text_f_photo_title), getActivity(),
				"photos");
	    // The order matters: the callback in loadData writes to the adapter that init creates, and
	    // the click handler reads the list that callback stores.
	    init();
	    loadData();
	    onItemClick();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		CommonTitle.changeCurrentFragment(new MainOperationFragment(),
				getActivity());
	}
	
	private void init(){
		((SourceMainNewActivity)getActivity()).configBottom(true);
		((SourceMainNewActivity)getActivity()).changeBottomStyle("1");
		gridView = (GridView) getActivity().findViewById(R.id.album_gridv);
		adapter = new AlbumsAdapter(getActivity());
		gridView.setAdapter(adapter);
	}
	
	private void loadData(){
		photoUpAlbumHelper = PhotoUpAlbumHelper.getHelper();
		photoUpAlbumHelper.init(getActivity());

		// The callback is registered before execute, so it is in place when the helper reports its
		// result.
		photoUpAlbumHelper.setGetAlbumList(new PhotoUpAlbumHelper.GetAlbumList() {
			@Override
			public void getAlbumList(List<PhotoUpImageBucket> list) {
				adapter.setArrayList(list);
				adapter.notifyDataSetChanged();
				// Until this callback has run, list stays unset and there is no bucket for a click
				// to pass on.
				AlbumsFragment.this.list = list;

			}
		});
		photoUpAlbumHelper.execute(false);
	}
	
	private void onItemClick(){
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			    FragmentManager fm = getActivity().getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				AlbumItemFragment photo = new AlbumItemFragment();
				Bundle args = new Bundle();
				// The position maps straight onto this list, since the adapter was given the same
				// list.
				args.putSerializable("imagelist", (Serializable) list.get(position));
				photo.setArguments(args);
				transaction.replace(R.id.main_content, photo);
				transaction.commit();
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
