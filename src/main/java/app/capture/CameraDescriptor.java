/*
 * Holds one opened camera as returned by CameraOpener.openCamera: its index, the open Camera
 * handle, which way it faces and its mounting orientation.
 */
package app.capture;

import android.hardware.Camera;

import com.lornevan.source.tcds.CameraFacing;

public final class CameraDescriptor {

  public final int cameraId;
  public final Camera camera;
  public final CameraFacing facing;
  public final int orientation;

  public CameraDescriptor(int cameraId, Camera camera, CameraFacing cameraFacing, int orientation) {
    this.cameraId = cameraId;
    this.camera = camera;
    facing = cameraFacing;
    this.orientation = orientation;
  }

  @Override
  public String toString() {
    // For id 0, facing BACK and orientation 90, this builds "Camera #0 : BACK,90".
    StringBuilder sb = new StringBuilder();
    sb.append("Camera #");
    sb.append(cameraId);
    sb.append(" : ");
    sb.append(facing);
    sb.append(',');
    sb.append(orientation);
    return sb.toString();
  }

}
