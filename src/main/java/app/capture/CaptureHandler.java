/*
 * Runs on the thread that creates it and drives the scan loop together with DecodeThread. It asks
 * the camera for one preview frame addressed to the decode handler, and each decode_failed reply
 * asks for another, while decode_succeeded ends the loop. On success it beeps or vibrates as the
 * activity's BeepManager allows, then hands the decoded text to a ScanResultThread.
 */
package app.capture;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;

import com.google.zxing.Result;
import com.lornevan.projector_source.R;
import com.lornevan.source.tcds.CaptureActivity;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */
public final class CaptureHandler extends Handler {

  public final CaptureActivity activity;
  public final DecodeThread decodeThread;
  public int state;
  public final CameraManager cameraManager;

  public CaptureHandler(CaptureActivity activity, CameraManager cameraManager) {
    this.activity = activity;
    decodeThread = new DecodeThread(activity, new ViewfinderResultPoints(activity.viewfinderView));
    decodeThread.start();
    state = State.SUCCESS;

    // Start ourselves capturing previews and decoding.
    this.cameraManager = cameraManager;
    synchronized (cameraManager) {
      CameraDescriptor openCamera = cameraManager.openCamera;
      // Preview is started only when a camera is open and not yet previewing, under the
      // CameraManager's lock, and an autofocus manager is attached at the same moment.
      if (openCamera != null && !cameraManager.previewing) {
        openCamera.camera.startPreview();
        cameraManager.previewing = true;
        cameraManager.autoFocusManager = new AutoFocusManager(openCamera.camera);
      }
    }
    if (state == State.SUCCESS) {
      state = State.PREVIEW;
      // getHandler blocks until the decode thread has built its handler, so this constructor waits
      // for that thread to be ready.
      cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
      View view = activity.viewfinderView;
      view.invalidate();
    }
  }

  @Override
  public void handleMessage(Message message) {
    if (message.what == R.id.decode_succeeded) {
      state = State.SUCCESS;
      Result result = (Result) message.obj;
      BeepManager beepManager = activity.beepManager;
      synchronized (beepManager) {
        if (beepManager.playBeep) {
          MediaPlayer mediaPlayer = beepManager.mediaPlayer;
          if (mediaPlayer != null) {
            mediaPlayer.start();
          }
        }
        if (beepManager.vibrate) {
          ((Vibrator) beepManager.context.getSystemService("vibrator")).vibrate(200L);
        }
      }
      try {
        Thread.sleep(300L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      // No new frame is requested on this path, so decoding stops after the first success. The
      // result's network and JSON work runs on a daemon thread instead of on this handler's
      // thread.
      Thread thread = new ScanResultThread(activity, result.getText());
      thread.setDaemon(true);
      thread.start();
    } else if (message.what == R.id.decode_failed) {
      // We're decoding as fast as possible, so when one decode fails, start another.
      state = State.PREVIEW;
      cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
    }
  }

  private static final class State {

    private static final int PREVIEW = 1;
    private static final int SUCCESS = 2;

  }

}
