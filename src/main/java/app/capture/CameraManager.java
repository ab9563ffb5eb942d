package app.capture;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Owns the scanner's camera: opens it on the preview surface, stops and closes it, hands single
 * preview frames to the decode thread and gives the framing rectangle on screen and in the frame.
 * CaptureHandler starts the preview and locks on this object, as its methods do.
 */
@SuppressWarnings("deprecation") // camera APIs
public final class CameraManager {

  public final Context context;
  public final CameraConfigManager configManager;
  public final PreviewFrameCallback previewCallback;
  public CameraDescriptor openCamera;
  public AutoFocusManager autoFocusManager;
  public boolean previewing;
  public Rect framingRect;
  public Rect framingRectInPreview;

  public CameraManager(Context context, Bundle settings) {
    this.context = context;
    configManager = new CameraConfigManager(context, settings);
    previewCallback = new PreviewFrameCallback(configManager);
  }

  /**
   * Opens the first back camera (CameraOpener), shows its preview on the holder and sets the
   * preview size and the parameters the settings ask for.
   */
  public synchronized void openDriver(SurfaceHolder holder) throws IOException {
    CameraDescriptor theCamera = openCamera;
    if (theCamera == null) {
      theCamera = CameraOpener.openCamera(-1);
      if (theCamera == null) {
        throw new IOException("Camera.open() failed to return object from driver");
      }
      openCamera = theCamera;
    }
    theCamera.camera.setPreviewDisplay(holder);
    configManager.initFromCameraParameters(theCamera);
    configManager.setDesiredCameraParameters(theCamera);
  }

  public synchronized void closeDriver() {
    if (openCamera != null) {
      openCamera.camera.release();
      openCamera = null;
      framingRect = null;
      framingRectInPreview = null;
    }
  }

  public synchronized void stopPreview() {
    if (autoFocusManager != null) {
      autoFocusManager.stop();
      autoFocusManager = null;
    }
    if (openCamera != null && previewing) {
      openCamera.camera.stopPreview();
      previewCallback.previewHandler = null;
      previewing = false;
    }
  }

  /**
   * The next preview frame goes to handler as message (arg1 width, arg2 height, obj the bytes).
   */
  public synchronized void requestPreviewFrame(Handler handler, int message) {
    if (openCamera != null && previewing) {
      previewCallback.previewHandler = handler;
      previewCallback.previewMessage = message;
      openCamera.camera.setOneShotPreviewCallback(previewCallback);
    }
  }

  /**
   * The square the user aims at, centred on the screen: 5/8 of the shorter side.
   */
  public synchronized Rect getFramingRect() {
    if (framingRect == null) {
      Point screen = configManager.screenResolution;
      if (openCamera == null || screen == null) {
        return null;
      }
      int size = Math.min(screen.x, screen.y) * 5 / 8;
      int left = (screen.x - size) / 2;
      int top = (screen.y - size) / 2;
      framingRect = new Rect(left, top, left + size, top + size);
    }
    return framingRect;
  }

  /**
   * The framing rectangle in the coordinates of the frame DecodeHandler reads, which is turned
   * upright when the screen is portrait (PreviewFrameCallback swaps width and height).
   */
  public synchronized Rect getFramingRectInPreview() {
    if (framingRectInPreview == null) {
      Rect frame = getFramingRect();
      Point camera = configManager.cameraResolution;
      Point screen = configManager.screenResolution;
      if (frame == null || camera == null || screen == null) {
        return null;
      }
      int frameWidth = screen.x < screen.y ? camera.y : camera.x;
      int frameHeight = screen.x < screen.y ? camera.x : camera.y;
      Rect rect = new Rect(frame.left * frameWidth / screen.x, frame.top * frameHeight / screen.y,
          frame.right * frameWidth / screen.x, frame.bottom * frameHeight / screen.y);
      rect.intersect(0, 0, frameWidth, frameHeight);
      framingRectInPreview = rect;
    }
    return framingRectInPreview;
  }

}
