/*
 * Sends key events through jniUtil.sendKeyEvent, using a native handle kept as a long. Each named
 * key method sends one fixed key code twice, first with event type 2 and then with 1. The handle
 * and the JNIUtil can be replaced later through the setters.
 */
package com.lornevan.source.utils;

import android.util.Log;

import com.lornevan.st.jni.JNIUtil;

public class TDSourceActivityUtil {
	private final static String TAG = "=== TDSourceActivityUtil === ";
	private JNIUtil jniUtil;
	/**
	 * 0 means no handle; no event is sent while it is 0.
	 */
	private long handler = 0;

	public TDSourceActivityUtil(JNIUtil jniUtil, long handler) {
		this.jniUtil = jniUtil;
		this.handler = handler;
	}

	// Event type 2 is key down, 1 is key up
	public void sendMenuKeyEvent() {
        sendKeyEventToMobile(0xFFBE, 2);
        sendKeyEventToMobile(0xFFBE, 1);
	}
	public void sendKeyEventToMobile(final int eventValue, final int eventType) {
		// Without a handle or a JNIUtil the event is only logged with Log.e and dropped; nothing
		// is thrown or queued.
		if (handler == 0 || jniUtil == null) {
			Log.e(TAG, "Error when sendKeyEventToMobile():handler=" + handler
					+ " | jniUtil=" + jniUtil);
			Log.e(TAG, "eventValue=" + eventValue + " | eventType=" + eventType);
		} else {
			jniUtil.sendKeyEvent(handler, eventValue, eventType);
		}
	}

	public void sendBackKeyEvent() {
		sendKeyEventToMobile(0xFF1B, 2);
        sendKeyEventToMobile(0xFF1B, 1);
	}
	
	 public void  sendHomeKeyEvent(){
		 sendKeyEventToMobile(0xFF50, 2);
		 sendKeyEventToMobile(0xFF50, 1);
	  	}
	 
     public void sendReckAPPKeyEvent(){
    	 sendKeyEventToMobile(0xFFA0, 2);
    	 sendKeyEventToMobile(0xFFA0, 1);
	 }
	
	public void setJniUtil(JNIUtil jniUtil) {
		this.jniUtil = jniUtil;
	}

	public void setHandler(long handler) {
		this.handler = handler;
	}

}
