/*
 * Shows the images of one album in a grid and opens a tapped image in ShowImageFragment. The album
 * arrives as a serialized bucket under the argument "imagelist", and init builds the grid adapter
 * from its image list. The click handler passes that same bucket on, with the tapped position and
 * image name. Back returns to AlbumsFragment.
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
import com.lornevan.source.adapter.AlbumItemAdapter;
import com.lornevan.source.utils.CommonTitle;
import com.lornevan.source.utils.PhotoUpImageBucket;
import com.lornevan.source.utils.PhotoUpImageItem;

public class AlbumItemFragment extends BaseFragment {
	
	private GridView gridView;
	private PhotoUpImageBucket photoUpImageBucket;
	private AlbumItemAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.album_item_images, container,false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    CommonTitle.initTitleLayout(R.drawable.menu_back,
				getString(R.string.text_f_photo_title), getActivity(),
				"photos_list");
	    // init must run before setListener, because the click handler reads gridView and the
	    // bucket that init sets.
	    init();
	    setListener();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		CommonTitle.changeCurrentFragment(new AlbumsFragment(),
				getActivity());
	}
	
	private void init(){
		((SourceMainNewActivity)getActivity()).configBottom(true);
		// The grid is looked up through the activity, which works because the view from
		// onCreateView is already attached when onActivityCreated runs.
		gridView = (GridView) getActivity().findViewById(R.id.album_item_gridv);
		// The fragment must be created with this argument, as AlbumsFragment does, because
		// getImageList is called on it next.
		photoUpImageBucket=(PhotoUpImageBucket)getArguments().getSerializable("imagelist");
		adapter = new AlbumItemAdapter(photoUpImageBucket.getImageList(),getActivity());
		gridView.setAdapter(adapter);
	}
	
	private void setListener(){
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				// The position indexes the bucket's own list, the same list the adapter was built
				// on, so grid cells and images line up.
				PhotoUpImageItem pui=photoUpImageBucket.getImageList().get(position);
				
				String name = pui.getImageName();
			    FragmentManager fm = getActivity().getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				ShowImageFragment photo = new ShowImageFragment();
				Bundle args = new Bundle();
				args.putSerializable("imagelist", photoUpImageBucket);
				args.putInt("position", position);
				args.putString("selectedName", name);
				photo.setArguments(args);
				// Replacing main_content swaps this fragment out for the viewer, and no back-stack
				// entry is added.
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
