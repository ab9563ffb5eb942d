package com.lornevan.source.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lornevan.projector_source.R;
import com.lornevan.source.activity.filemanager.FileManagerFragment;
import com.lornevan.source.adapter.FileManagerAdapter;
import com.lornevan.source.utils.Common;
import com.lornevan.source.utils.CommonTitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Home page of the fragment screens: photos, videos, music, file manager, and, for the selected
 * box (picked first when none is), air mouse, box screen control and shared box screen. The title
 * icon opens the settings.
 */
public class MainOperationFragment extends BaseFragment {

	private static final int[] NAMES = {R.string.text_f_photo_title, R.string.text_f_video_title,
			R.string.text_f_music_title, R.string.text_f_pick_file, R.string.text_air_title,
			R.string.text_control_title, R.string.text_main_activity_share};
	private static final int[] ICONS = {R.drawable.filetransfer_photo, R.drawable.filetransfer_video,
			R.drawable.filetransfer_music, R.drawable.filetransfer_file, R.drawable.fly_hand,
			R.drawable.main_control, R.drawable.main_share};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_operation, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((SourceMainNewActivity) getActivity()).configBottom(true);
		((SourceMainNewActivity) getActivity()).changeBottomStyle("0");
		CommonTitle.initTitleLayout(R.drawable.main_setting, getString(R.string.app_name), getActivity(), "main");
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < NAMES.length; i++) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("icon", ICONS[i]);
			m.put("name", getString(NAMES[i]));
			items.add(m);
		}
		GridView gridView = (GridView) getActivity().findViewById(R.id.mainOperationGridView);
		gridView.setAdapter(new FileManagerAdapter(getActivity(), items));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					CommonTitle.changeCurrentFragment(new AlbumsFragment(), getActivity());
					break;
				case 1:
					CommonTitle.changeCurrentFragment(new VideosFragment(), getActivity());
					break;
				case 2:
					CommonTitle.changeCurrentFragment(new MusicsFragment(), getActivity());
					break;
				case 3:
					CommonTitle.changeCurrentFragment(new FileManagerFragment(), getActivity());
					break;
				default:
					openWithBox(view, position);
					break;
				}
			}
		});
	}

	private void openWithBox(View anchor, final int position) {
		String ip = Common.getSelectedIp();
		if (!"".equals(ip)) {
			CommonTitle.changeCurrentFragment(boxFragment(position, ip), getActivity());
			return;
		}
		final SourceMainNewActivity activity = (SourceMainNewActivity) getActivity();
		activity.showDeviceSelectPopUp(anchor, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int box, long id) {
				activity.getPopupWindow().dismiss();
				String address = SourceMainNewActivity.getBoxList().get(box).get("address").toString();
				CommonTitle.changeCurrentFragment(boxFragment(position, address), activity);
			}
		});
	}

	private Fragment boxFragment(int position, String ip) {
		if (position == 4) {
			return new FragmentAirMouse(ip);
		}
		return position == 5 ? new FragmentShowSinkScreen(ip) : new FragmentShowSinkScreenShare(ip);
	}
}
