/*
 * Background service that switches audio routing between headset and earpiece around phone calls.
 * onCreate builds a main-thread Handler whose messages 11 and 12 call
 * MyAudioSystem.forceRouteHeadset with false or true, and it starts listening for call-state
 * changes. onStartCommand registers a headset-plug receiver bound to the shared
 * AudioDisplayHandler. The call listener posts those routing messages with a 200 ms delay, and
 * onDestroy undoes both registrations.
 */
package com.lornevan.virtualdisplay.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lornevan.virtualdisplay.AudioDisplayHandler;
import com.lornevan.virtualdisplay.AudioRecorderThread;
import com.lornevan.virtualdisplay.HeadsetPlugReceiver;
import com.lornevan.virtualdisplay.MyAudioSystem;

public class AudioService extends Service {
	public static final String TAG = "MyAudioService";

	/**
	 * True while headsetPlugReceiver is registered; together with the null check, it keeps
	 * repeated start commands from registering a second receiver.
	 */
	private boolean isRegist;
	private HeadsetPlugReceiver headsetPlugReceiver;
	private TelephonyManager manager;
	private MyPhoneCallListener phoneCallListener;
	private final static int HANDLER_FORCE_ROUTE_EARPIRCE = 11;
	private final static int HANDLER_FORCE_ROUTE_HEADSET = 12;
	private Handler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		isRegist = false;
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				boolean ret = true;
				switch (msg.what) {
				case HANDLER_FORCE_ROUTE_EARPIRCE:
					MyAudioSystem.forceRouteHeadset(false);
					break;
				case HANDLER_FORCE_ROUTE_HEADSET:
					MyAudioSystem.forceRouteHeadset(true);
					break;

				default:
					// Returning false for unknown codes lets the Handler fall through to its own
					// handleMessage.
					ret = false;
					break;
				}
				return ret;
			}
		});
		registerPhoneCallListener();
		Log.i(TAG, "onCreate() executed");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		registerHeadsetPlugReceiver();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		unregisterHeadsetPlugReceiver();
		if (manager != null && phoneCallListener != null) {
			// LISTEN_NONE stops further call-state callbacks to this listener.
			manager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
			phoneCallListener = null;
		}
		super.onDestroy();
		Log.i(TAG, "onDestroy() executed");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients cannot bind; the service works through start commands.
		return null;
	}

	public void registerHeadsetPlugReceiver() {
		Log.i(TAG, "regist:"+isRegist);
		if (!isRegist && headsetPlugReceiver == null) {
			 headsetPlugReceiver = new HeadsetPlugReceiver(AudioDisplayHandler.getInstatnce());
			 IntentFilter intentFilter = new IntentFilter();
			 intentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
			 registerReceiver(headsetPlugReceiver, intentFilter);
			 isRegist = true;
		}
	}

	private void registerPhoneCallListener() {
		manager = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
		phoneCallListener = new MyPhoneCallListener();
		manager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	public void unregisterHeadsetPlugReceiver() {
		Log.i(TAG, "unregist:"+isRegist);
		if (headsetPlugReceiver != null && isRegist) {
		    unregisterReceiver(headsetPlugReceiver);
		    headsetPlugReceiver = null;
		    isRegist = false;
	    }
	}

	private class MyPhoneCallListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				Log.i(TAG, "call idle");
				// After a call ends, headset routing is restored only if audio display is running
				// and a headset is plugged in.
				if (AudioDisplayHandler.getInstatnce() != null && AudioDisplayHandler.getInstatnce().isStart &&
			           AudioRecorderThread.isInsertHeadset()) {
			        handler.sendEmptyMessageDelayed(HANDLER_FORCE_ROUTE_HEADSET, 200);
		        }
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				// When a call is answered or placed with a headset plugged in, routing is forced
				// off the headset (message 11).
				if (AudioRecorderThread.isInsertHeadset()) {
					handler.sendEmptyMessageDelayed(HANDLER_FORCE_ROUTE_EARPIRCE, 200);
				}
				Log.i(TAG, "call offhook");
				break;

			case TelephonyManager.CALL_STATE_RINGING:
				Log.i(TAG, "call ringing");
				break;
			default:
				break;
			}

		}

	}

}
