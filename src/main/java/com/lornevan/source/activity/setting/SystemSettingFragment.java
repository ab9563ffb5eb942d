/*
 * Shows the settings screen. It sets up the shared title bar, then fills each row from the
 * "td_preferences" store and links the update button to the activity's ApkUpdateReceiver. Tapping
 * a row swaps the main content for a SystemSettingDetailFragment, and its "type" argument picks
 * the detail page. Back swaps in MainOperationFragment. initLayout finds views through the
 * activity rather than the fragment's own view, so it only works once the layout is attached; that
 * is why it runs from onActivityCreated.
 */
package com.lornevan.source.activity.setting;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevan.projector_source.R;
import com.lornevan.source.activity.BaseFragment;
import com.lornevan.source.activity.MainOperationFragment;
import com.lornevan.source.activity.SourceMainNewActivity;
import com.lornevan.source.utils.ApkUpdateReceiver;
import com.lornevan.source.utils.ApkUpdateUtil;
import com.lornevan.source.utils.Common;
import com.lornevan.source.utils.CommonTitle;

public class SystemSettingFragment extends BaseFragment implements
		View.OnClickListener {

	private static final String TAG = "SystemSettingFragment";

	/**
	 * Container for the download progress; made visible when the update button is tapped. It is
	 * assigned after the button listener is installed, which works because the listener reads it
	 * only at click time.
	 */
	private LinearLayout settingUpdateLayout;
	private TextView settingUpdateProgress;

	private SharedPreferences sharedPreferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.system_setting_layout, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Puts the back icon and the settings label into the shared title bar before the rows are
		// filled.
		CommonTitle.initTitleLayout(R.drawable.menu_back,
				getString(R.string.settings), getActivity(), "config");
		initLayout();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving settings always returns to the main operation screen by replacing the current
		// fragment.
		CommonTitle.changeCurrentFragment(new MainOperationFragment(),
				getActivity());
	}
	
	/**
	 * Reads current settings and connects views. It must run after the fragment's layout is in the
	 * activity, or findViewById returns null and the casts or setText calls fail.
	 */
	public void initLayout(){
		
		// Missing keys fall back to defaults below: image quality 0, audio off, resolution 0.
		sharedPreferences = getActivity().getSharedPreferences("td_preferences",
				Activity.MODE_PRIVATE);
		
		LinearLayout imageLayout = (LinearLayout) getActivity().findViewById(
				R.id.settingImage);
		LinearLayout fblLayout = (LinearLayout) getActivity().findViewById(
				R.id.settingFBL);
		LinearLayout advanceLayout = (LinearLayout) getActivity().findViewById(
				R.id.settingAdvance);
		LinearLayout copyRightLayout = (LinearLayout) getActivity()
				.findViewById(R.id.settingCopyRight);
		LinearLayout audioLayout = (LinearLayout) getActivity().findViewById(
				R.id.settingAudio);

		imageLayout.setOnClickListener(this);
		fblLayout.setOnClickListener(this);
		advanceLayout.setOnClickListener(this);
		copyRightLayout.setOnClickListener(this);
		audioLayout.setOnClickListener(this);
		
		TextView versionText = (TextView) getActivity().findViewById(
				R.id.settingVersionKey);
		versionText.setText(getResources().getString(
				R.string.setting_app_version, Common.getVersion(getActivity())));
		final Button settingUpdateBtn = (Button)getActivity().findViewById(R.id.settingUpdateBtn);
		settingUpdateBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Hiding the button keeps the download from being started twice from this screen
				// while progress is shown.
				v.setVisibility(View.GONE);
				
				settingUpdateLayout.setVisibility(View.VISIBLE);
				
				// The download is requested by broadcast rather than a direct call; whatever
				// listens for this action performs it.
				Intent i = new Intent("broadcast.msg.download.start");
				
				getActivity().sendBroadcast(i);
			}
		});
		
		// Asks ApkUpdateUtil to check for a newer version with the current activity; what the
		// check does is handled there.
		ApkUpdateUtil.checkUpdate(getActivity());
		
		settingUpdateLayout = (LinearLayout) getActivity().findViewById(R.id.settingUpdateLayout);
		settingUpdateProgress = (TextView) getActivity().findViewById(R.id.settingUpdateProgress);
		// Progress text starts at "0%", formatted into the string resource, until the receiver
		// updates it.
		settingUpdateProgress.setText(getString(R.string.apk_download_progress,"0%"));
		// The cast requires the host activity to be SourceMainNewActivity; any other host throws
		// ClassCastException here.
		ApkUpdateReceiver apkUpdateReceiver =((SourceMainNewActivity)getActivity()).getApkUpdateReceiver();;
		// The receiver gets the button, text and container so it can update them as the download
		// progresses.
		apkUpdateReceiver.setView(settingUpdateBtn, settingUpdateProgress,settingUpdateLayout);
		
		// 0 = high, 1 = normal, otherwise low
		int image = sharedPreferences.getInt("encoderimage", 0);
		TextView imagevalue = (TextView) getActivity().findViewById(
				R.id.settingImageValue);
		String imageText = "";
		// Example: a stored value of 2 (or any value other than 0 or 1) shows the low-quality
		// text.
		if(image == 0){
			imageText = getString(R.string.setting_image_high);
		}else if(image == 1){
			imageText = getString(R.string.setting_image_normal);
		}else{
			imageText = getString(R.string.setting_image_low);
		}
		imagevalue.setText(imageText);

		boolean isAudio = sharedPreferences.getBoolean("isAudioStart", false);
		TextView audioValue = (TextView) getActivity().findViewById(
				R.id.settingAudioValue);
		audioValue.setText(isAudio ? getString(R.string.setting_audio_open)
				: getString(R.string.setting_audio_close));

		// 0 = 720p, 1 = 640p
		int fbl = sharedPreferences.getInt("encoderfbl", 0);
		TextView fblvalue = (TextView) getActivity()
				.findViewById(R.id.settingFBLValue);
		
		// A stored value other than 0 or 1 leaves the text at whatever the layout defines.
		if(fbl == 0){
			fblvalue.setText(getString(R.string.setting_fbl_720p));
		}else if(fbl == 1){
			fblvalue.setText(getString(R.string.setting_fbl_640p));
		}
	}

	@Override
	public void onClick(View v) {

		FragmentManager fm = getActivity().getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		SystemSettingDetailFragment fragment = new SystemSettingDetailFragment();
		Bundle args = new Bundle();
		switch (v.getId()) {
		case R.id.settingImage:
			args.putInt("type", 1);
			break;

		case R.id.settingFBL:
			args.putInt("type", 2);
			break;

		case R.id.settingAdvance:
			args.putInt("type", 3);
			break;

		case R.id.settingAudio:
			args.putInt("type", 5);
			break;
		case R.id.settingCopyRight:
			args.putInt("type", 4);
			break;

		default:
			break;
		}

		fragment.setArguments(args);//传值
		// Replaces whatever fragment is in main_content; this transaction does not add it to the
		// back stack.
		transaction.replace(R.id.main_content, fragment);
		transaction.commit();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
