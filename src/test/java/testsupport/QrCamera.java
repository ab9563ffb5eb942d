package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lornevan.source.tcds.CaptureActivity;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/** Plays the phone's camera for the QR scanner (CaptureActivity): it shows it a QR code of some text. */
public final class QrCamera {

    /** Gives the phone a back camera and the app the CAMERA permission. */
    public static void install() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Starts the scanner with start (the intent a scan button sent), shows its camera a preview frame
     * holding the code of text and returns the intent of the activity the scanner started.
     */
    public static Intent scan(Intent start, String text) throws Exception {
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, start).setup();
        CaptureActivity capture = controller.get();
        capture.surfaceCreated(capture.surfaceView.getHolder()); // the host: the preview surface exists
        Point size = capture.cameraManager.configManager.cameraResolution;
        shadowOf(capture.cameraManager.openCamera.camera).invokePreviewCallback(frame(text, size.x, size.y));
        Host.await(capture::isFinishing);
        Intent started = shadowOf(capture).getNextStartedActivity();
        controller.pause().stop().destroy();
        return started;
    }

    /** An NV21 preview frame, white, with the QR code of text drawn by ZXing in the middle of its Y plane. */
    public static byte[] frame(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        int scale = Math.min(width, height) / 2 / code.getWidth();
        int size = code.getWidth() * scale;
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if (code.get(x / scale, y / scale)) {
                    frame[((height - size) / 2 + y) * width + (width - size) / 2 + x] = 0;
                }
            }
        }
        return frame;
    }
}
