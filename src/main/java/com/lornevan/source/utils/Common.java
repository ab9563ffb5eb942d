package com.lornevan.source.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.lornevan.source.activity.SourceMainNewActivity;
import com.lornevan.source.widget.SendFileSuccessDialog;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/**
 * The shared helpers of com.lornevan.virtualdisplay.Common, plus time formatting for the player,
 * the box selected in the launcher's list, and the file-transfer popup of the file screens.
 */
public class Common extends com.lornevan.virtualdisplay.Common {

	public static PopupWindow file_tran_window;
	public static ProgressBar file_tran_ProgressBar;

	/** The launcher's entry marked "selected", or null. If several are, the last one wins. */
	private static Map<String, Object> selected() {
		Map<String, Object> item = null;
		for (Map<String, Object> map : SourceMainNewActivity.getBoxList()) {
			if ("1".equals(String.valueOf(map.get("selected")))) {
				item = map;
			}
		}
		return item;
	}

	/** The selected box's address ("" if none); a "WD" box is reached at its fixed address. */
	public static String getSelectedIp() {
		Map<String, Object> item = selected();
		if (item == null) {
			return "";
		}
		return "WD".equals(item.get("system_type")) ? "192.168.49.1" : String.valueOf(item.get("address"));
	}

	public static String getSelectedName() {
		Map<String, Object> item = selected();
		return item == null ? "" : String.valueOf(item.get("name"));
	}

	public static String getVersion(Context context) {
		return ApkUpdateUtil.getVersion(context);
	}

	/**
	 * Shows the transfer progress under anchor and sends path to the box at ip off the UI thread;
	 * when every byte went out the popup closes and SendFileSuccessDialog tells where the file is.
	 */
	public static void showFileTranWindow(final Activity activity, View anchor, PopupWindow.OnDismissListener listener,
			final String ip, String boxName, final String path) {
		file_tran_ProgressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		file_tran_window = new PopupWindow(file_tran_ProgressBar, anchor.getWidth() > 0 ? anchor.getWidth() : 480, 60);
		file_tran_window.setOnDismissListener(listener);
		file_tran_window.showAsDropDown(anchor);
		final PopupWindow window = file_tran_window;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean sent = FileUtils.sendFile(ip, path, file_tran_ProgressBar);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						window.dismiss();
						if (sent) {
							new SendFileSuccessDialog(activity, new File(path).getName(), ip).show();
						}
					}
				});
			}
		}, "file-send").start();
	}

	/**
	 * Milliseconds as "mm:ss", or "h:mm:ss" from one hour on; e.g. 75000 gives "01:15".
	 */
	public static String formatTime(int millis) {
		int seconds = millis / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
