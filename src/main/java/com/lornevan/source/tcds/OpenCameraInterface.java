/*
 * Opens an android.hardware.Camera and wraps it in a CameraDescriptor with its index, facing and
 * orientation. A non-negative id is opened directly. A negative id scans for the first back-facing
 * camera and falls back to camera 0. Null comes back when the device has no cameras.
 */
package com.lornevan.source.tcds;

import android.annotation.SuppressLint;
import android.hardware.Camera;

import app.capture.CameraDescriptor;

public final class OpenCameraInterface {

  private static final String TAG = OpenCameraInterface.class.getName();

  public static final int NO_REQUESTED_CAMERA = -1;

  private OpenCameraInterface() {
  }


  @SuppressLint("NewApi")
public static CameraDescriptor open(int cameraId) {
    int numCameras = Camera.getNumberOfCameras();
    if (numCameras == 0) {
      return null;
    }

    boolean explicitRequest = cameraId >= 0;

    int index;
    Camera.CameraInfo selectedCameraInfo = null;
    if (explicitRequest) {
      index = cameraId;
      selectedCameraInfo = new Camera.CameraInfo();
      Camera.getCameraInfo(index, selectedCameraInfo);
    } else {
      index = 0;
      while (index < numCameras) {
        selectedCameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(index, selectedCameraInfo);
        // The facing value indexes the enum, so 0 maps to BACK and 1 to FRONT.
        CameraFacing reportedFacing = CameraFacing.values()[selectedCameraInfo.facing];
        if (reportedFacing == CameraFacing.BACK) {
          break;
        }
        index++;
      }
    }

    Camera camera;
    if (index < numCameras) {
      camera = Camera.open(index);
    } else {
      // An explicit id at or above the camera count, e.g. 3 on a two-camera device, ends here and
      // returns null without calling Camera.open.
      if (explicitRequest) {
        camera = null;
      } else {
        // no back-facing camera found, fall back to camera #0
        camera = Camera.open(0);
        selectedCameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(0, selectedCameraInfo);
        index = 0;
      }
    }

    if (camera != null) {
      return new CameraDescriptor(index,
                            camera,
                            CameraFacing.values()[selectedCameraInfo.facing],
                            selectedCameraInfo.orientation);
    }
    return null;
  }

}
