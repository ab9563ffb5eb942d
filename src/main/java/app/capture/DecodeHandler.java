/*
 * Runs on the decode thread's Looper. Each decode message carries one preview frame: the bytes in
 * obj, the width in arg1 and the height in arg2. The frame is turned upright if it is portrait,
 * cropped to the framing rectangle and read by a MultiFormatReader built with DecodeThread's
 * hints. The outcome goes back to the activity's CaptureHandler as decode_succeeded with the
 * Result, or as decode_failed. A quit message stops the Looper and sets running to false, so later
 * decode messages are ignored.
 */
package app.capture;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lornevan.projector_source.R;
import com.lornevan.source.tcds.CaptureActivity;

import java.util.Map;

/**
 * Decodes preview frames on the decode thread and reports the outcome to the capture handler.
 */
public final class DecodeHandler extends Handler {

  public final CaptureActivity activity;
  public boolean running = true;
  public final MultiFormatReader reader;

  public DecodeHandler(CaptureActivity activity, Map<DecodeHintType, Object> hints) {
    reader = new MultiFormatReader();
    reader.setHints(hints);
    this.activity = activity;
  }

  @Override
  public void handleMessage(Message message) {
    if (!running) {
      return;
    }
    int what = message.what;

    if (what == R.id.decode) {
      byte[] arrData1 = (byte[]) message.obj;

      int width = message.arg1;
      int height = message.arg2;

      long ms = System.currentTimeMillis();
      byte[] arrData2;

      // Rotate the frame when it comes with portrait dimensions.
      if (width < height) { // portrait
        // Rotates the frame 90° clockwise: the source has width rows of height bytes, and they are
        // written out as height rows of width bytes. Only the first width*height bytes (the
        // luminance plane) are copied, and the rest of the new array stays zero. For example, with
        // width 3 and height 4, source byte 0 (y 0, x 0) lands at index 2, the end of the first
        // output row.
        arrData2 = new byte[arrData1.length];

        for (int y = 0; y < width; ++y) {
          for (int x = 0; x < height; ++x) {
            arrData2[x * width + width - y - 1] = arrData1[y * height + x];
          }
        }
      } else { // landscape
        arrData2 = arrData1;
      }

      // With no framing rectangle the frame is not decoded at all, and decode_failed is sent, so
      // the loop keeps requesting frames.
      Rect rectFrame = activity.cameraManager.getFramingRectInPreview();
      Result result = null;

      if (rectFrame != null) {
        PlanarYUVLuminanceSource async = new PlanarYUVLuminanceSource(
          arrData2,
          width,
          height,
          rectFrame.left,
          rectFrame.top,
          rectFrame.width(),
          rectFrame.height(),
          false);

        if (async != null) {
          BinaryBitmap bitmap = new BinaryBitmap(
            new HybridBinarizer(async));
          try {
            result = reader.decodeWithState(bitmap);
          } catch (ReaderException e) {
            // The frame could not be decoded.
          } finally {
            // reset runs after every attempt, success or failure, because decodeWithState keeps
            // the reader's state across frames.
            reader.reset();
          }
        }
      }

      CaptureHandler svrMsgHandler = activity.handler;

      if (result != null) {
        ms = System.currentTimeMillis();

        if (svrMsgHandler == null) {
          return;
        }

        Message msgObj = Message.obtain(
          svrMsgHandler,
          R.id.decode_succeeded,
          result);

        msgObj.sendToTarget();
      } else {
        if (svrMsgHandler == null) {
          return;
        }

        message = Message.obtain(
          svrMsgHandler,
          R.id.decode_failed);

        message.sendToTarget();
      }
    } else if (what == R.id.quit) {
      running = false;
      Looper.myLooper().quit();
    }
  }

}
