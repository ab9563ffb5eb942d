/*
 * Forwards one camera preview frame per request. The target handler and message code are set from
 * outside, and after sending, previewHandler is cleared, so later frames are dropped until the
 * next request.
 */
package app.capture;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

/**
 * Passes a camera preview frame on to the handler that asked for one.
 */
public final class PreviewFrameCallback implements Camera.PreviewCallback {

  public final CameraConfigManager configManager;
  public Handler previewHandler;
  public int previewMessage;

  public PreviewFrameCallback(CameraConfigManager manager) {
    configManager = manager;
  }

  @Override
  public void onPreviewFrame(byte[] frameArr, Camera camera) {
    Point r = configManager.cameraResolution;
    Handler h = previewHandler;
    if (r != null && h != null) {
      Message msg;

      Point s = configManager.screenResolution;

      // In portrait the camera's dimensions are swapped: a 1920x1080 camera frame is sent with
      // arg1 1080 and arg2 1920, so DecodeHandler sees width < height and rotates the frame.
      if (s.x < s.y) { // portrait
        msg = h.obtainMessage(
          previewMessage,
          r.y,
          r.x,
          frameArr);
      } else { // landscape
        msg = h.obtainMessage(
          previewMessage,
          r.x,
          r.y,
          frameArr);
      }

      msg.sendToTarget();

      previewHandler = null;
    }
  }

}
