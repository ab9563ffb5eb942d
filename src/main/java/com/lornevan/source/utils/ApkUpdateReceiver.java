/*
 * Drives an in-app update through broadcasts. A check result with need_update starts
 * ApkUpdateUtil's update lookup, and the file-info broadcast stores file_key and file_md5 and
 * shows the CommonDialog. The start action downloads update.zip on a worker thread unless a local
 * copy already matches the MD5, and progress updates the dialog. Completion verifies the MD5, then
 * unzips update.apk and installs it on another thread. The fields carry state between separate
 * broadcasts, so file info must arrive before start or complete.
 */
package com.lornevan.source.utils;

import app.util.DeviceInfo;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevan.projector_source.R;
import com.lornevan.source.widget.CommonDialog;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApkUpdateReceiver extends BroadcastReceiver {
	private static final String TAG = "ApkUpdateReceiver";
	/**
	 * Holds the activity that supplies preferences in the constructor and serves as the context
	 * for download, broadcast and install calls made from worker threads.
	 */
	private Activity mActivity;
	private CommonDialog commonDialog;

	private SharedPreferences sp;
	/**
	 * Set by the file-info broadcast: file_key builds the download URL, and file_md5 is compared,
	 * ignoring case, with the MD5 of update.zip.
	 */
	private String file_key = "";
	private String file_md5 = "";
	private String newVersion = "";

	/**
	 * Adds all ten handled actions to the caller's filter but does not register the receiver, so
	 * the filter must be passed to registerReceiver after construction.
	 */
	public ApkUpdateReceiver(Activity mActivity, IntentFilter btfilter) {
		this.mActivity = mActivity;

		btfilter.addAction("broadcast.msg.download.checking.result");
		btfilter.addAction("broadcast.msg.download.checking.failure");
		btfilter.addAction("broadcast.msg.download.get.update.file.info");
		btfilter.addAction("broadcast.msg.download.get.update.file.info.failure");
		btfilter.addAction("broadcast.msg.download.start");
		btfilter.addAction("broadcast.msg.download.cancel");
		btfilter.addAction("broadcast.msg.download.failure");
		btfilter.addAction("broadcast.msg.download.progress");
		btfilter.addAction("broadcast.msg.download.complete");
		btfilter.addAction("broadcast.msg.download.skin.result");

		sp = mActivity.getSharedPreferences("td_preferences", 0);
	}

	/**
	 * Builds the receiver with its update dialog and registers it on the activity until the
	 * activity is destroyed.
	 */
	public static ApkUpdateReceiver register(final Activity activity) {
		IntentFilter filter = new IntentFilter();
		final ApkUpdateReceiver receiver = new ApkUpdateReceiver(activity, filter);
		receiver.setView(new CommonDialog(activity));
		// From Android 13 the receiver is registered as not exported. Earlier versions accept only
		// senders holding Constants.RECEIVER_PERMISSION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.registerReceiver(receiver, filter, Constants.RECEIVER_PERMISSION, null);
		}
		// Matches the exact activity instance and removes the callback after unregistering, so the
		// receiver lasts for one activity instance.
		activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityDestroyed(Activity a) {
				if (a == activity) {
					activity.unregisterReceiver(receiver);
					activity.getApplication().unregisterActivityLifecycleCallbacks(this);
				}
			}
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
		});
		return receiver;
	}

	public void setView(Button updateBtn, TextView progressText, LinearLayout updateLayout) {
	}

	public void setView(CommonDialog commonDialog) {
		this.commonDialog = commonDialog;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i(TAG, "ApkUpdateReceiver action is: " + action);
		// Actions are compared in turn against fixed strings, and an action that matches none is
		// ignored.
		if (action.equals("broadcast.msg.download.checking.result")) {
			String result = intent.getStringExtra("result");
			Log.i(TAG, "check update result : " + result);
			JSONObject obj;
			try {
				obj = new JSONObject(result);
				if (obj == null || "".equals(obj)) {
					return;
				}
				int status = obj.getInt("status");
				String message = obj.getString("message");
				boolean need_update = false;
				if (status == 0) {
					JSONObject resultObj = obj.getJSONObject("result");
					if (resultObj != null || !"".equals(resultObj)) {
						need_update = resultObj.getBoolean("need_update");
						newVersion = resultObj.getString("product_version");
					}
					if (need_update) {
						Log.i(TAG, "start to check update info...");
						// The lookup is given the installed version from ApkUpdateUtil.getVersion,
						// not newVersion.
						ApkUpdateUtil.checkSinkUpdateAndDownload(context, ApkUpdateUtil.getVersion(context));
					}
					Log.i(TAG, "status:" + status + "--message:" + message + "--need_update:" + need_update);
				} else {
					Log.e(TAG, "the error message is :" + message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (action.equals("broadcast.msg.download.checking.failure")) {
			Log.e(TAG, "broadcast.msg.download.checking.failure");
		} else if (action.equals("broadcast.msg.download.get.update.file.info")) {
			String result = intent.getStringExtra("result");
			Log.i(TAG, "get update file info result : " + result);
			JSONObject obj;
			try {
				obj = new JSONObject(result);
				if (obj == null || "".equals(obj)) {
					return;
				}
				int status = obj.getInt("status");
				String message = obj.getString("message");
				if (status == 0) {
					JSONObject resultObj = obj.getJSONObject("result");
					if (resultObj == null || "".equals(resultObj)) {
						return;
					}
					file_md5 = resultObj.getString("file_md5");
					file_key = resultObj.getString("file_key");
					// An empty key or digest ends handling before the dialog is shown.
					if ("".equals(file_key) || "".equals(file_md5)) {
						return;
					}
					Log.i(TAG, "file_md5:" + file_md5 + "--message:" + message + "--file_key:" + file_key);
					commonDialog.show();
				} else {
					Log.e(TAG, "the error message is :" + message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (action.equals("broadcast.msg.download.get.update.file.info.failure")) {
			Log.e(TAG, "broadcast.msg.download.get.update.file.info.failure");
		} else if (action.equals("broadcast.msg.download.start")) {//开始下载
			// Hashing and downloading run on a new thread rather than inside onReceive.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "start download");
					String url = DeviceInfo.serverUrl("http://update.example:8033/?c=getUpdateFile&file_key=" + file_key);
					String filePath = "/data/data/com.lornevan.projector_source/update.zip";
					File updateFile = new File(filePath);
					// An existing update.zip whose MD5 matches skips the download and sends the
					// complete broadcast with type apk, which this receiver then handles like a
					// fresh download.
					if (updateFile.exists()) {
						try {
							Log.i(TAG, "update zip file has existed,so check md5 cod right now...");
							String realMd5 = MD5Util.getFileMD5String(updateFile);
							if (realMd5.equalsIgnoreCase(file_md5)) {
								Intent i = new Intent("broadcast.msg.download.complete");
								i.putExtra("type", "apk");
								mActivity.sendBroadcast(i);
							} else {
								Log.i(TAG, "start to download.......the url is: " + url
										+ "the filepath is : " + filePath);
								ApkUpdateUtil.downApk(mActivity, url, filePath, "apk");
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						Log.i(TAG, "start to download.......the url is: " + url + "the filepath is : "
								+ filePath);
						ApkUpdateUtil.downApk(mActivity, url, filePath, "apk");
					}
				}
			}).start();
		} else if (action.equals("broadcast.msg.download.cancel")) {//取消下载
			Toast.makeText(context, R.string.apk_download_cancel, Toast.LENGTH_SHORT).show();
		} else if (action.equals("broadcast.msg.download.failure")) {
			String type = intent.getStringExtra("type");
			// Each download broadcast is expected to carry a type extra, and only the value apk is
			// acted on.
			if (type.equals("apk")) {
				Toast.makeText(context, R.string.apk_download_error, Toast.LENGTH_SHORT).show();
			}
		} else if (action.equals("broadcast.msg.download.progress")) {
			int per = intent.getIntExtra("progress", 0);
			String type = intent.getStringExtra("type");
			if (type.equals("apk")) {
				Log.i(TAG, "download progress is :" + per);
				// The percentage is formatted into the progress text, e.g. progress 42 passes
				// "42%" to the string resource.
				String str = context.getString(R.string.apk_download_progress, per + "%").trim();
				commonDialog.setProgress(str);
			}
		} else if (action.equals("broadcast.msg.download.complete")) {
			String type = intent.getStringExtra("type");
			if (type.equals("apk")) {
				Log.i(TAG, "download success!!start to check md5 code.....");
				Toast.makeText(context, R.string.apk_download_success, Toast.LENGTH_LONG).show();
				File updateFile;
				try {
					updateFile = new File("/data/data/com.lornevan.projector_source/update.zip");
					// The file is hashed again on completion, and a mismatch with file_md5 stops
					// before unzipping and shows an error toast.
					String realMd5 = MD5Util.getFileMD5String(updateFile);
					Log.i(TAG, "netword md5 is :[" + file_md5 + "] and real md5 is: [" + realMd5 + "]");
					if (realMd5.equalsIgnoreCase(file_md5)) {
						Log.i(TAG, "start to unzip.....");
						Toast.makeText(context, R.string.apk_download_unziping, Toast.LENGTH_LONG).show();
						// The dialog is dismissed only when the MD5 matches, and stays shown on a
						// mismatch.
						commonDialog.dismiss();
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Extracts update.apk into the app data directory, then broadcasts
								// either the second complete action or the unzip failure action,
								// and installs only on success.
								boolean uzip = ApkUpdateUtil.UnZipFolder("/data/data/com.lornevan.projector_source/update.zip",
										"/data/data/com.lornevan.projector_source", "update.apk");
								mActivity.sendBroadcast(new Intent(uzip ? ApkUpdateUtil.BROADCAST_MSG_DOWNLOAD_COMPLETE2 : ApkUpdateUtil.BROADCAST_MSG_DOWNLOAD_UNZIP_FAILURE));
								if (uzip) {
									Log.i(TAG, "start to install apk.....apkPath is :"
											+ "/data/data/com.lornevan.projector_source" + File.separator + "update.apk");
									ApkUpdateUtil.install(
											mActivity,
											"/data/data/com.lornevan.projector_source" + File.separator
													+ "update.apk");
								} else {
									Log.e(TAG, "uzip failure....");
								}
							}
						}).start();
					} else {
						Log.e(TAG, "md5 code ckeck failure...");
						Toast.makeText(context, R.string.apk_download_md5_error, Toast.LENGTH_LONG).show();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
