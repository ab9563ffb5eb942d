package com.lornevan.virtualdisplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Forwards headset-plug broadcasts that carry "state" to AudioDisplayHandler.recognizeHeadset.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {
    private static final String TAG = "HeadsetPlugReceiver";
    private AudioDisplayHandler handler;

    public HeadsetPlugReceiver(AudioDisplayHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Entering onReceive ...");
        if (intent.hasExtra("state")) {
            Log.d(TAG, "has state");
            try {
                // Exceptions stop here and do not propagate out of onReceive.
                handler.recognizeHeadset(intent);
            } catch (Exception e) {
                Log.e(TAG, "recognizeHeadset failed", e);
            }
        } else {
            Log.d(TAG, "has no state");
        }
    }
}
