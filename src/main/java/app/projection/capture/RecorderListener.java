package app.projection.capture;

import android.content.Context;
import android.content.Intent;

/**
 * The cast engine the launcher drives (DeviceInfo.createEngine makes it): ScreenEncoder for the
 * H.264 cast, VirtualDisplayHandler for the raw-frame one. MainApplication keeps it as deviceBridge
 * for ServiceProjection.
 */
public abstract class RecorderListener {

    /** Called with a receiver's host: connects on port 20057 and asks for the capture consent. */
    public abstract void startScreenCapture(String host);

    /** Hands on the consent result; returns -1 for another request code, -2 if refused, else 0. */
    public abstract int doActivityResult(Context context, int requestCode, int resultCode, Intent data);

    /** Starts capture with a granted projection. */
    public abstract void handleActivityResult(int resultCode, Intent data);

    /** Stops the cast and closes the link. */
    public abstract void quit(int reason);

    /** Rebuilds the capture at the current settings, as after a screen change. */
    public abstract void reconnectStopScreenCapture();

    public abstract void updateProperties(int newQuality, int newResolution, int newFps);

    public abstract boolean isActive();

    public abstract boolean isRunning();

    /** The disconnect button: the same stop as quit. */
    public void disconnect(int reason) {
        quit(reason);
    }

    /** ServiceProjection, once in the foreground on Android 10+, starts capture through this. */
    public void startProjection(int resultCode, Intent data) {
        handleActivityResult(resultCode, data);
    }
}
