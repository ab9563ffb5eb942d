/*
 * Owns the decode thread and its Looper. The constructor builds the hint map, which holds every
 * format from BarcodeFormats plus the result-point callback. run then creates a DecodeHandler with
 * those hints on the new Looper. The CountDownLatch makes getHandler wait for run, so callers on
 * other threads never get the handler before run has created it.
 */
package app.capture;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;
import com.lornevan.source.tcds.CaptureActivity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * This thread does all the heavy lifting of decoding the images.
 */
public final class DecodeThread extends Thread {

  public final CaptureActivity activity;
  public final Map<DecodeHintType, Object> decodeHints;
  public Handler handler;
  public final CountDownLatch handlerReady;

  public DecodeThread(CaptureActivity activity, ResultPointCallback callback) {
    this.activity = activity;
    handlerReady = new CountDownLatch(1);
    decodeHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

    Collection<BarcodeFormat> decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
    decodeFormats.addAll(BarcodeFormats.PRODUCT_FORMATS);
    decodeFormats.addAll(BarcodeFormats.INDUSTRIAL_FORMATS);
    decodeFormats.addAll(BarcodeFormats.QR_CODE_FORMATS);
    decodeFormats.addAll(BarcodeFormats.DATA_MATRIX_FORMATS);
    decodeFormats.addAll(BarcodeFormats.AZTEC_FORMATS);
    decodeFormats.addAll(BarcodeFormats.PDF417_FORMATS);

    decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

    decodeHints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, callback);
  }

  /**
   * Blocks the caller until run has counted down the latch. The latch also makes the handler
   * written in run visible to the calling thread.
   */
  public Handler getHandler() {
    try {
      handlerReady.await();
    } catch (InterruptedException ignored) {
    }

    return handler;
  }

  @Override
  public void run() {
    Looper.prepare();
    handler = new DecodeHandler(activity, decodeHints);
    handlerReady.countDown();
    Looper.loop();
  }

}
