/*
 * Runs the update screen. The user can switch the stored auto-update flag, start or cancel a
 * download by broadcast, and open the stored version notes in a dialog. The inner receiver handles
 * broadcasts for the check result, download progress, completion and failures, and switches
 * between the check view and the download view. A status-0 check result fills fileKey and fileMd5,
 * which the update-now click then sends out.
 */
package com.lornevan.source.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import core.common.base.setup.ActivitySetup;
import core.extra.base.general.VersionUtil;
import core.projector.source.util.ActivityStack;

import com.lornevan.projector_source.R;
import com.lornevan.source.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class SourceAutoUpdateActivity extends Activity implements View.OnClickListener{
	
	private final static String TAG = "==SourceAutoUpdateActivity==";
	
	public ImageButton backButton;
	public TableRow autoSwitchRow;
	public Button rightNowButton,versionInfoButton;
	public UpdateReceiver receiver;
	public TextView msgText;
	public LinearLayout downApkLayout;
	public ProgressBar progressBar;
	public ImageView switchImage;
	public Button cancelButton;
	public ScrollView checkUpdateLayout;
	public TextView progressText;
	
	public SharedPreferences prefs;
	public SharedPreferences descPrefs;
	
	public int screenWidth;
	public int screenHeight;
	/**
	 * Set only by a status-0 check result, so both stay null until one arrives.
	 */
	public String fileKey;
	public String fileMd5;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sink_auto_update);
		// Both handles open the same private "td_preferences" file, so the autoUpdate flag and
		// versionDesc are stored together.
		descPrefs = getSharedPreferences("td_preferences", Context.MODE_PRIVATE);
		prefs = getSharedPreferences("td_preferences", Context.MODE_PRIVATE);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		receiver = new UpdateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("broadcast.msg.download.complete2");
		filter.addAction("broadcast.msg.download.failure");
		filter.addAction("broadcast.msg.download.progress");
		filter.addAction("broadcast.msg.download.checking.result");
		filter.addAction("broadcast.msg.download.checking.failure");
		filter.addAction("broadcast.msg.download.unzip.failure");
		// From Android 13 the receiver is registered as not exported, so only this app's
		// broadcasts reach it; on older versions senders must hold Constants.RECEIVER_PERMISSION
		// instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, Constants.RECEIVER_PERMISSION, null);
		}
		backButton = (ImageButton) findViewById(R.id.sinkUpdateBack);
		backButton.setOnClickListener(this);
		checkUpdateLayout = (ScrollView) findViewById(R.id.checkUpdateLinear);
		downApkLayout = (LinearLayout) findViewById(R.id.downApkLinear);
		msgText = (TextView) findViewById(R.id.sinkUpdateMsgShow);
		autoSwitchRow = (TableRow) findViewById(R.id.sinkUpdateAutoSwitch);
		autoSwitchRow.setOnClickListener(this);
		switchImage = ((ImageView)findViewById(R.id.switchImage));
		// The image's tag mirrors the stored flag, and onClick reads the tag rather than the
		// preference to decide which way to toggle.
		if(prefs.getBoolean("autoUpdate", false)){
			switchImage.setImageResource(R.drawable.about_on);
			switchImage.setTag("on");
		}else{
			switchImage.setImageResource(R.drawable.about_off);
			switchImage.setTag("off");
		}
		rightNowButton = (Button) findViewById(R.id.sinkUpdateRightNow);
		rightNowButton.setOnClickListener(this);
		versionInfoButton = (Button) findViewById(R.id.sinkVersionInfo);
		versionInfoButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.cancelApkDownLoad);
		cancelButton.setOnClickListener(this);
		progressText = (TextView) findViewById(R.id.progressText);
		progressBar = (ProgressBar) findViewById(R.id.updateProgressBar);
		ActivitySetup.init(this);
	}

	/**
	 * Copies the view's current margins, replaces the left one, sets the right one to zero and
	 * keeps top and bottom, then applies them as FrameLayout params centred vertically.
	 */
	public static void setLeftMargin(View view, int leftMargin) {
		ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(view.getLayoutParams());
		marginParams.setMargins(leftMargin, marginParams.topMargin, 0, marginParams.bottomMargin);
	    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(marginParams);
		layoutParams.gravity=Gravity.CENTER_VERTICAL;
	    view.setLayoutParams(layoutParams);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.sinkUpdateBack:
			finish();
			break;
		case R.id.sinkUpdateAutoSwitch:
			// The tag is always set in onCreate, so it is non-null here.
			if(switchImage.getTag().equals("on")){
				switchImage.setImageResource(R.drawable.about_off);
				switchImage.setTag("off");
				prefs.edit().putBoolean("autoUpdate", false).commit();
			}else{
				switchImage.setImageResource(R.drawable.about_on);
				switchImage.setTag("on");
				prefs.edit().putBoolean("autoUpdate", true).commit();
			}
			break;
		// Shows the download view and resets the bar before the start broadcast is sent; the key
		// and md5 are null if no successful check result came in.
		case R.id.sinkUpdateRightNow:
			checkUpdateLayout.setVisibility(View.GONE);
			downApkLayout.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
			intent = new Intent("broadcast.msg.download.start");
			intent.putExtra("key", fileKey);
	        intent.putExtra("md5", fileMd5);
			sendBroadcast(intent);
			break;
		case R.id.sinkVersionInfo:
			AlertDialog dialog= new AlertDialog.Builder(this).create();
			dialog.show();
			dialog.setCanceledOnTouchOutside(true);
			// Full screen width and three quarters of the height, multiplied before the integer
			// division: a height of 1920 gives 1440.
			dialog.getWindow().setLayout(screenWidth, screenHeight*3/4);
			// The content view is set on the window of the already shown dialog, so findViewById
			// can then find versionDesc in it.
			dialog.getWindow().setContentView(R.layout.version_desc_layout);
			TextView textView = ((TextView) dialog.findViewById(R.id.versionDesc));
			// Stays empty until a check result has stored a descriptor.
			textView.setText(descPrefs.getString("versionDesc", ""));
			break;
		case R.id.cancelApkDownLoad:
			checkUpdateLayout.setVisibility(View.VISIBLE);
			downApkLayout.setVisibility(View.GONE);
			intent = new Intent("broadcast.msg.download.cancel");
			sendBroadcast(intent);
			break;

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ActivityStack.getInstance().activities.remove(this);
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	/**
	 * An inner class, so it updates the activity's views and fields directly; registered without a
	 * handler, it runs on the main thread.
	 */
	public class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("broadcast.msg.download.complete2")) {
				checkUpdateLayout.setVisibility(View.VISIBLE);
				downApkLayout.setVisibility(View.GONE);
			} else if (action.equals("broadcast.msg.download.failure")) {
				Toast.makeText(SourceAutoUpdateActivity.this, getString(R.string.about_update_down_failure), Toast.LENGTH_SHORT).show();
				checkUpdateLayout.setVisibility(View.VISIBLE);
				downApkLayout.setVisibility(View.GONE);
			} else if (action.equals("broadcast.msg.download.progress")) {
				// Progress also forces the download view on, so it shows even when this screen did
				// not send the start broadcast.
				checkUpdateLayout.setVisibility(View.GONE);
				downApkLayout.setVisibility(View.VISIBLE);
				int progress = intent.getIntExtra("progress", 0);
				progressBar.setProgress(progress);
				progressText.setText(progress+"%");
				// keep the percentage label inside the screen near the end of the bar
				if((int) (screenWidth*progress*0.01)+progressText.getWidth()>screenWidth){
					// Worked case: width 1080, progress 95, label 100 wide gives 1026 + 100 >
					// 1080, so the margin is 1080 - 200 = 880.
					setLeftMargin(progressText, screenWidth-2*progressText.getWidth());
				}else{
					// Centres the label on the filled end of the bar: progress 50 on a 1080 screen
					// with a 100-wide label gives 540 - 50 = 490. Before the label is laid out its
					// width reads 0.
					setLeftMargin(progressText, (int)(screenWidth*progress*0.01-progressText.getWidth()/2));
				}
			} else if (action.equals("broadcast.msg.download.checking.result")) {
				String result = intent.getStringExtra("result");
				try {
					JSONObject obj = new JSONObject(result);
					Log.i(TAG, result);
					// Status 0 offers a new version, stores its key, md5 and notes, and shows the
					// update button. Any other status shows the current version and hides the
					// update button. A missing key throws JSONException and goes to
					// checkingFailed.
					if (obj.getInt("status") == 0) {
						JSONObject resultObj = obj.getJSONObject("result");
						String version = resultObj.getString("version");
						fileKey = resultObj.getString("file_key");
						fileMd5 = resultObj.getString("file_md5");
						String descriptor = resultObj.getString("descriptor");
						descPrefs.edit().putString("versionDesc", descriptor).commit();
						msgText.setText(getString(R.string.about_update_newversion)+version);
						rightNowButton.setVisibility(View.VISIBLE);
						versionInfoButton.setVisibility(View.VISIBLE);
					} else {
						String message = obj.getString("message");
						Log.e(TAG, message);
						final String strVersion = VersionUtil.getVersionName(SourceAutoUpdateActivity.this);
						msgText.setText(getString(R.string.about_update_using)+strVersion+getString(R.string.about_update_max));
						rightNowButton.setVisibility(View.GONE);
						versionInfoButton.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					checkingFailed();
				}
			}else if (action.equals("broadcast.msg.download.checking.failure")) {
				checkingFailed();
			}else if (action.equals("broadcast.msg.download.unzip.failure")) {
				Toast.makeText(SourceAutoUpdateActivity.this, getString(R.string.about_update_unzip_failure),
						Toast.LENGTH_LONG).show();
			}

		}

		/** The check failed or its answer could not be read: the version in use is shown. */
		private void checkingFailed() {
			Toast.makeText(SourceAutoUpdateActivity.this, getString(R.string.about_update_failure),
					Toast.LENGTH_LONG).show();
			final String strVersion = VersionUtil.getVersionName(SourceAutoUpdateActivity.this);
			msgText.setText(getString(R.string.about_update_using2)+strVersion);
			rightNowButton.setVisibility(View.GONE);
			versionInfoButton.setVisibility(View.VISIBLE);
		}

	}

}
