package com.lornevan.virtualdisplay;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Forces the media output route through the platform's AudioSystem.setForceUse, which the SDK does
 * not publish; where the platform refuses the call, the route is left as it is.
 */
public class MyAudioSystem {
    private static final String TAG = "MyAudioSystem";
    private static final int FOR_MEDIA = 1;
    private static final int FORCE_NONE = 0;
    private static final int FORCE_HEADPHONES = 2;

    public static void forceRouteHeadset(boolean headset) {
        try {
            Method setForceUse = Class.forName("android.media.AudioSystem")
                    .getMethod("setForceUse", int.class, int.class);
            setForceUse.invoke(null, FOR_MEDIA, headset ? FORCE_HEADPHONES : FORCE_NONE);
        } catch (Exception e) {
            Log.w(TAG, "force route headset " + headset + " failed", e);
        }
    }
}
