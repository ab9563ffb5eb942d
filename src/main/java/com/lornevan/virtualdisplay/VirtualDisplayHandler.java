/*
 * Abstract contract for a screen-display session: starting with an address, pausing, quitting,
 * reconnecting, reporting status and controlling an audio display, plus two broadcast action
 * strings.
 */
package com.lornevan.virtualdisplay;

import android.app.Activity;
import android.content.Intent;

public abstract class VirtualDisplayHandler {
	public static final String VIRTUALDISPLAY_BROCAST_MSG_EXCEPTION = "virtualdisplay_brocast_msg_exception";
	/**
	 * Action broadcast by RecognitionHeadset when its recorder cannot be created or started.
	 */
	public static final String AUDIO_PERMISSION_EXCEPTION = "audio_permission_exception";

	public abstract void begin(String ip);

	public abstract int doActivityResult(int requestCode, int resultCode,
			Intent data);

	public abstract void quit();

	public abstract void quit(int res);

	public abstract void pause(boolean bpause);

	public abstract boolean run();

	/**
	 * 重新链接， 停止当前 重新链接Server
	 */
	public abstract void reconnectStopScreenCapture();

	/**
	 * @return the running
	 */
	public abstract boolean getRunningStatus();

	public abstract void initAudioDisplay(Activity act, int W, int H);

	public abstract void openAudioDisplay();

	public abstract void closeAudioDisplay();
}
