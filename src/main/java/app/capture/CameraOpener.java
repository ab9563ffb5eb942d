/*
 * Picks a legacy android.hardware.Camera, opens it and wraps it in a CameraDescriptor. A negative
 * id means no preference: cameras are scanned in index order for the first back-facing one, and
 * camera 0 is used if none faces back. A non-negative id is opened as given, but only when it is
 * below the camera count. Null is returned when the device reports no cameras or nothing was
 * opened.
 */
package app.capture;

import android.annotation.SuppressLint;
import android.hardware.Camera;

import com.lornevan.source.tcds.CameraFacing;

/**
 * Opens the requested camera, or the first back-facing one when no camera is requested.
 */
@SuppressWarnings("deprecation") // camera APIs
public final class CameraOpener {

  @SuppressLint("NewApi")
  public static CameraDescriptor openCamera(int cameraId) {
    int numCameras = Camera.getNumberOfCameras();
    if (numCameras == 0) {
      return null;
    }

    boolean explicitCameraId = cameraId >= 0;

    Camera.CameraInfo cameraInfo = null;

    if (!explicitCameraId) {
      // Select the first back-facing camera if no explicit camera requested
      cameraId = 0;
      while (cameraId < numCameras) {
        cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        // The platform's facing integer is mapped into CameraFacing by ordinal, so the enum's
        // order must match those platform constants.
        if (CameraFacing.values()[cameraInfo.facing] == CameraFacing.BACK) {
          break;
        }
        cameraId++;
      }
    } else {
      // Selects explicitly requested camera
      Camera.CameraInfo cameraInfo2 = new Camera.CameraInfo();
      Camera.getCameraInfo(cameraId, cameraInfo2);
      cameraInfo = cameraInfo2;
    }

    Camera caraObj = null;
    if (cameraId < numCameras) {
      caraObj = Camera.open(cameraId);
    } else if (!explicitCameraId) {
      caraObj = Camera.open(0);
      cameraInfo = new Camera.CameraInfo();
      Camera.getCameraInfo(0, cameraInfo);
      cameraId = 0;
    }

    if (caraObj == null) {
      return null;
    }

    return new CameraDescriptor(
      cameraId,
      caraObj,
      CameraFacing.values()[cameraInfo.facing],
      cameraInfo.orientation);
  }

}
