/*
 * Base for the app's fragments: on activity creation each one records itself as
 * SourceMainNewActivity.currentFragment and shows or hides the bottom bar by its class. Back
 * handling has two steps. onFirstBackPressed first deals with an open file-transfer window and
 * otherwise calls onBackPressed. Subclasses override onBackPressed, calling super, to navigate.
 */
package com.lornevan.source.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lornevan.projector_source.R;
import com.lornevan.source.activity.filemanager.ApkZipTextFragment;
import com.lornevan.source.activity.filemanager.FileManagerAlbumFragment;
import com.lornevan.source.activity.filemanager.FileManagerFragment;
import com.lornevan.source.activity.filemanager.FileManagerMusicsFragment;
import com.lornevan.source.activity.filemanager.FileManagerSdcardFragment;
import com.lornevan.source.activity.filemanager.FileManagerVideosFragment;
import com.lornevan.source.utils.Common;
import com.lornevan.source.utils.FileUtils;

/**
 * fragment基类，提供一些默认逻辑
 * 
 */
public class BaseFragment extends Fragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Subclasses reach this line through super.onActivityCreated, which keeps the static
		// currentFragment pointing at the fragment set up last.
		SourceMainNewActivity.currentFragment = this;
		// Exact class match, so subclasses of the listed classes still get the bottom bar.
		if (this.getClass().equals(FileManagerFragment.class) || 
				this.getClass().equals(FileManagerSdcardFragment.class) ||
				this.getClass().equals(ApkZipTextFragment.class)||
				this.getClass().equals(FileManagerVideosFragment.class)||
				this.getClass().equals(FileManagerMusicsFragment.class)||
				this.getClass().equals(FileManagerAlbumFragment.class)||
				this.getClass().equals(FragmentShowSinkScreen.class)||
				this.getClass().equals(FragmentAirMouse.class)||
				this.getClass().equals(FragmentShowSinkScreenShare.class))
				((SourceMainNewActivity) getActivity()).isShowBottom(View.GONE);
			else
				((SourceMainNewActivity) getActivity()).isShowBottom(View.VISIBLE);
	}

	/**
	 * 点击返回键操作事件
	 */
	public void onBackPressed() {
		// The base step only logs the current fragment's class, and the navigation itself lives in
		// the overrides.
		Log.i("BaseFragment", ""+SourceMainNewActivity.currentFragment.getClass());
	}

	/**
	 * 点击返回键操作事件
	 */
	public void onFirstBackPressed() {
		if (Common.file_tran_window != null&&Common.file_tran_window.isShowing()) {
			// Once any progress is shown, the user is asked to confirm. At zero progress the
			// window is closed and the transfer stopped with no prompt.
			if (Common.file_tran_ProgressBar.getProgress() > 0){
				int screenWidth,screenHeight;
				DisplayMetrics dm=getResources().getDisplayMetrics();
		 		screenWidth=dm.widthPixels;
				screenHeight=dm.heightPixels;
				android.app.AlertDialog.Builder alertBinder = new android.app.AlertDialog.Builder(getActivity());
				final android.app.AlertDialog fileDialog = alertBinder.create();
				fileDialog.show();
				fileDialog.setCanceledOnTouchOutside(true);
				// The dialog takes the full screen width and a fifth of the height, dividing after
				// the multiply: a 1920-pixel-high screen gives 384.
				fileDialog.getWindow().setLayout(screenWidth,
						screenHeight * 1 / 5);
				// The buttons are looked up after setContentView, since they exist only in the
				// file_manager_cancel layout.
				fileDialog.getWindow().setContentView(R.layout.file_manager_cancel);
				//对话框取消和确定按钮
				final Button cancelBtn = (Button) fileDialog.findViewById(R.id.file_cancel_tran_cancel);
				final Button sureBtn= (Button) fileDialog.findViewById(R.id.file_cancel_tran_sure);
				cancelBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						// Cancel only closes the prompt and leaves the transfer running.
						fileDialog.dismiss();
					}

				});

				sureBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						fileDialog.dismiss();
						FileUtils.quit();
						Common.file_tran_window.dismiss();
					}
				});
			}else{
				Common.file_tran_window.dismiss();
				FileUtils.quit();
			}
		}else{
			// With no transfer window open, this dispatches to the subclass's override, so the
			// usual back navigation runs.
			onBackPressed();
		}
	}
}
