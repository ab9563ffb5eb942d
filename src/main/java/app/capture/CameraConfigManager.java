package app.capture;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.lornevan.source.tcds.CameraFacing;

import java.util.List;

/**
 * Reads the screen size, picks the camera's preview size and sets the camera parameters that the
 * scanner's SETTING_BUNDLE asks for (FLASHLIGHT_MODE 1 turns the torch on, NEED_EXPOSURE raises the
 * exposure compensation).
 */
@SuppressWarnings("deprecation") // camera APIs
public final class CameraConfigManager {

  public final Context context;
  public final Bundle settings;
  public Point screenResolution;
  public Point cameraResolution;

  public CameraConfigManager(Context context, Bundle settings) {
    this.context = context;
    this.settings = settings != null ? settings : new Bundle();
  }

  public void initFromCameraParameters(CameraDescriptor camera) {
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    Point screen = new Point();
    display.getSize(screen);
    screenResolution = screen;
    cameraResolution = findBestPreviewSize(camera.camera.getParameters(), screen);
  }

  /**
   * The supported preview size whose shape is nearest the screen's, the largest of those that
   * are not bigger than the screen; the camera's current size if it lists none.
   */
  public static Point findBestPreviewSize(Camera.Parameters parameters, Point screen) {
    Camera.Size current = parameters.getPreviewSize();
    Point best = new Point(current.width, current.height);
    List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
    if (sizes == null) {
      return best;
    }
    int screenLong = Math.max(screen.x, screen.y);
    int screenShort = Math.min(screen.x, screen.y);
    double screenRatio = (double) screenLong / screenShort;
    double bestDiff = Double.MAX_VALUE;
    for (Camera.Size size : sizes) {
      if (size.width * size.height > screenLong * screenShort) {
        continue;
      }
      double diff = Math.abs((double) Math.max(size.width, size.height) / Math.min(size.width, size.height) - screenRatio);
      if (diff < bestDiff - 0.01 || (diff <= bestDiff + 0.01 && size.width * size.height > best.x * best.y)) {
        bestDiff = Math.min(diff, bestDiff);
        best = new Point(size.width, size.height);
      }
    }
    return best;
  }

  public void setDesiredCameraParameters(CameraDescriptor camera) {
    Camera.Parameters parameters = camera.camera.getParameters();
    parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);

    List<String> focusModes = parameters.getSupportedFocusModes();
    if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    }
    String flashMode = settings.getByte("FLASHLIGHT_MODE", (byte) 0) == 1
        ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
    List<String> flashModes = parameters.getSupportedFlashModes();
    if (flashModes != null && flashModes.contains(flashMode)) {
      parameters.setFlashMode(flashMode);
    }
    int maxExposure = parameters.getMaxExposureCompensation();
    float step = parameters.getExposureCompensationStep();
    if (settings.getBoolean("NEED_EXPOSURE", false) && maxExposure > 0 && step > 0) {
      parameters.setExposureCompensation(Math.min(maxExposure, Math.round(1.5f / step)));
    }
    camera.camera.setParameters(parameters);

    int degrees = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
    camera.camera.setDisplayOrientation(camera.facing == CameraFacing.FRONT
        ? (360 - (camera.orientation + degrees) % 360) % 360
        : (camera.orientation - degrees + 360) % 360);
  }

}
