package com.lornevan.source.tcds;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.lornevan.projector_source.R;

import java.io.IOException;

import app.capture.BeepManager;
import app.capture.CameraManager;
import app.capture.CaptureHandler;

/**
 * The QR scanner. Its SETTING_BUNDLE extra holds NEED_BEEP, NEED_VIBRATION, NEED_EXPOSURE,
 * FLASHLIGHT_MODE, ORIENTATION_MODE (1 landscape, otherwise portrait) and, from the one-to-many
 * screen, ACTION. Once the preview surface exists the camera opens and CaptureHandler runs the
 * preview and decode loop; ScanResultThread acts on the text and finishes this activity.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
    public static final String TAG = "CaptureActivity";

    public ViewfinderView viewfinderView;
    public SurfaceView surfaceView;
    public BeepManager beepManager;
    public CameraManager cameraManager;
    /**
     * Read by DecodeHandler on the decode thread; null means the scanner is stopped.
     */
    public volatile CaptureHandler handler;
    public boolean hasSurface;
    public Bundle settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        settings = getIntent().getBundleExtra("SETTING_BUNDLE");
        if (settings == null) {
            settings = new Bundle();
        }
        setRequestedOrientation(settings.getByte("ORIENTATION_MODE", (byte) 0) == 1
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.capture);
        surfaceView = findViewById(R.id.preview_view);
        viewfinderView = findViewById(R.id.viewfinder_view);
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraManager = new CameraManager(getApplicationContext(), settings);
        viewfinderView.cameraManager = cameraManager;
        beepManager = new BeepManager(this, settings);
        handler = null;
        SurfaceHolder holder = surfaceView.getHolder();
        if (hasSurface) {
            initCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    public void initCamera(SurfaceHolder holder) {
        if (cameraManager.openCamera != null) {
            return;
        }
        try {
            cameraManager.openDriver(holder);
            handler = new CaptureHandler(this, cameraManager);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "open camera:", e);
            finish();
        }
    }

    @Override
    public void onPause() {
        CaptureHandler captureHandler = handler;
        if (captureHandler != null) {
            handler = null;
            Message.obtain(captureHandler.decodeThread.getHandler(), R.id.quit).sendToTarget();
            try {
                captureHandler.decodeThread.join(500L);
            } catch (InterruptedException ignored) {
            }
            captureHandler.removeMessages(R.id.decode_succeeded);
            captureHandler.removeMessages(R.id.decode_failed);
        }
        cameraManager.stopPreview();
        beepManager.close();
        cameraManager.closeDriver();
        if (!hasSurface) {
            surfaceView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }
}
