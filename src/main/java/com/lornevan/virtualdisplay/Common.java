package com.lornevan.virtualdisplay;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.lornevan.virtualdisplay.util.ShellUtils;

import java.io.File;
import java.io.IOException;

/**
 * Shared helpers for screen orientation, process name and file permissions.
 */
public class Common {
	public static final String SOCKET_SEND_TREATY_SCREEN_V="screen_V_0";
	public static final String SOCKET_SEND_TREATY_SCREEN_H_90="screen_H_90";
	public static final String SOCKET_SEND_TREATY_SCREEN_H_180="screen_V_180";
	public static final String SOCKET_SEND_TREATY_SCREEN_H_270="screen_H_270";
	/**
	 * 获取屏幕方向：旋转 0 90 180 270 分别返回 1 2 3 4
	 */
	public static int getScreenOrientation(Context ctx) {
		// The default 1 (rotation 0) is also returned for any unrecognised rotation value.
		int current_hv = 1;
		if (Build.VERSION.SDK_INT >= 8) {
			WindowManager mWM = (WindowManager) ctx
					.getSystemService(Context.WINDOW_SERVICE);
			Display mDisplay = mWM.getDefaultDisplay();
			int rotation = mDisplay.getRotation();
			switch (rotation) {
			case Surface.ROTATION_0:
				current_hv = 1;
				break;
			case Surface.ROTATION_90:
				current_hv = 2;
				break;
			case Surface.ROTATION_180:
				current_hv = 3;
				break;
			case Surface.ROTATION_270:
				current_hv = 4;
				break;
			default:
			}
		} else {
			// Before API 8 only landscape or portrait is known, so 3 and 4 are never returned.
			Configuration config = ctx.getResources().getConfiguration();
			switch (config.orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				current_hv = 2;
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				current_hv = 1;
				break;
			default:
			}
		}
		
		return current_hv;
	}
	public static String getCurProcessName(Context context) {

	    // Returns null if no running process entry matches this pid.
	    int pid=android.os.Process.myPid();
	    ActivityManager mActivityManager = (ActivityManager) context
	            .getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
	            .getRunningAppProcesses()) {
	        if (appProcess.pid == pid) {
	            return appProcess.processName;
	        }
	    }
	    return null;

	}
	public static int getSDKVersion(){
		// Parses the string SDK field. Integer.valueOf throws NumberFormatException if the field
		// is not numeric.
		int sdk_version=Integer.valueOf(android.os.Build.VERSION.SDK);
		return sdk_version;
	}
	/**
	 * Mode 755 gives the owner rwx and everyone else r-x. An IOException from getCanonicalPath is
	 * only printed.
	 */
	public static void chmodFile(File f){
		try {
			ShellUtils.execCommand("chmod 755 "+f.getCanonicalPath(), 3000);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
