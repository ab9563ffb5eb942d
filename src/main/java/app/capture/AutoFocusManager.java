package app.capture;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Asks the camera to focus again two seconds after each focus ends, while the preview runs, when
 * the camera is in auto or macro focus mode. CaptureHandler makes one when the preview starts;
 * CameraManager.stopPreview stops it.
 */
@SuppressWarnings("deprecation") // camera APIs
public final class AutoFocusManager implements Camera.AutoFocusCallback {

  public static final long INTERVAL_MS = 2000L;

  public final Camera camera;
  public final boolean useAutoFocus;
  public final Handler handler = new Handler(Looper.getMainLooper());
  public boolean stopped;
  public final Runnable focusTask = new Runnable() {
    @Override
    public void run() {
      start();
    }
  };

  public AutoFocusManager(Camera camera) {
    this.camera = camera;
    String mode = camera.getParameters().getFocusMode();
    useAutoFocus = Camera.Parameters.FOCUS_MODE_AUTO.equals(mode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(mode);
    start();
  }

  public synchronized void start() {
    if (useAutoFocus && !stopped) {
      try {
        camera.autoFocus(this);
      } catch (RuntimeException e) {
        Log.w("AutoFocusManager", "autoFocus:", e);
        handler.postDelayed(focusTask, INTERVAL_MS);
      }
    }
  }

  @Override
  public synchronized void onAutoFocus(boolean success, Camera theCamera) {
    if (!stopped) {
      handler.postDelayed(focusTask, INTERVAL_MS);
    }
  }

  public synchronized void stop() {
    stopped = true;
    handler.removeCallbacks(focusTask);
    if (useAutoFocus) {
      try {
        camera.cancelAutoFocus();
      } catch (RuntimeException e) {
        Log.w("AutoFocusManager", "cancelAutoFocus:", e);
      }
    }
  }

}
