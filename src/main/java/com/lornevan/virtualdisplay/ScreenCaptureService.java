/*
 * On each configuration change, broadcasts msg.accept.change.wh with W and H extras: 1080×1920 in
 * portrait and 1920×1080 for any other orientation.
 */
package com.lornevan.virtualdisplay;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

public class ScreenCaptureService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; returning null refuses every bind.
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int W, H;
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			W = 1080;
			H = 1920;
		} else {
			W = 1920;
			H = 1080;
		}
		Intent wh = new Intent("msg.accept.change.wh");
		wh.putExtra("W", W);
		wh.putExtra("H", H);
		sendBroadcast(wh);
	}

}
