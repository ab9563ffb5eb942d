package app.projection.capture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lornevan.source.service.ServiceProjection;
import com.lornevan.virtualdisplay.VirtualDisplayPicType;

import app.core.system.device.info.DeviceInfo;
import app.projection.client.ProjectionManager;
import app.projection.message.Message2;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The raw-frame cast engine (encoder 1): the screen is mirrored into an ImageReader and every RGBA
 * frame goes to the receiver on port 20057 as it is, with video encoder type 515 and the chosen
 * quality, as the older com.lornevan.virtualdisplay.VirtualDisplayPicHandle sent it through its
 * native library.
 */
public class VirtualDisplayHandler extends RecorderListener {
    private static final String TAG = "VirtualDisplayPicHandle";
    public static VirtualDisplayHandler instance;
    public Activity activity;
    public ProjectionManager protocolClient;
    public MediaProjectionManager projectionManager;
    public MediaProjection mediaProjection;
    public ImageReader imageReader;
    public VirtualDisplay virtualDisplay;
    public Handler backgroundHandler;
    public int width = 1280;
    public int height = 720;
    public int quality = 2;
    public int densityDpi;
    public int decoderType;
    public int renderType;
    public boolean running;
    public long lastHeartbeat;

    /** Made once; later calls keep the first activity. */
    public static synchronized VirtualDisplayHandler getInstance(Activity activity) {
        if (instance == null) {
            instance = new VirtualDisplayHandler(activity);
        }
        return instance;
    }

    public VirtualDisplayHandler(Activity activity) {
        this.activity = activity;
        protocolClient = ProjectionManager.getInstance(activity);
        projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        HandlerThread thread = new HandlerThread("LornevanSreenHandler");
        thread.start();
        backgroundHandler = new Handler(thread.getLooper());
        configure(width, height, quality);
    }

    /** Frame size and quality of the next capture. */
    public void configure(int w, int h, int quality) {
        Log.i(TAG, "init sfc config width:" + w + "---height:" + h + "---quality:" + quality);
        this.width = w;
        this.height = h;
        this.quality = quality;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        densityDpi = displayMetrics.densityDpi;
    }

    @Override
    public void startScreenCapture(String host) {
        protocolClient.start(host, 20057, width, height, width, height, VirtualDisplayPicType.TYPE_ENCODER_SFC, 10, decoderType, renderType, DeviceInfo.describe(activity));
        protocolClient.listener = null;
        protocolClient.displayHandler = this;
        if (protocolClient.state != 1) {
            handleMessage(new Message2(-1));
        } else if (mediaProjection != null) {
            startCapture();
        } else {
            activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
        }
    }

    @Override
    public int doActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        if (requestCode != 1 || resultCode != Activity.RESULT_OK) {
            quit(1);
            return requestCode != 1 ? -1 : -2;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            Intent intent = new Intent(context, ServiceProjection.class);
            intent.putExtra("requestCode", requestCode);
            intent.putExtra("resultCode", resultCode);
            intent.putExtra("data", data);
            context.startForegroundService(intent);
        } else {
            handleActivityResult(resultCode, data);
        }
        return 0;
    }

    @Override
    public void handleActivityResult(int resultCode, Intent data) {
        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        // From Android 14 a projection refuses to capture until a callback is registered.
        mediaProjection.registerCallback(new MediaProjection.Callback() {}, backgroundHandler);
        startCapture();
    }

    /** A new reader and display at the configured size; frames are sent from the background thread. */
    public synchronized void startCapture() {
        releaseDisplay();
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 5);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    sendImage(image);
                    image.close();
                }
            }
        }, backgroundHandler);
        virtualDisplay = mediaProjection.createVirtualDisplay("ScreenSharingDemo", width, height, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, backgroundHandler);
        running = true;
    }

    /** Heartbeat at most every 3 s, then the frame with its padded row width; a send error stops the cast. */
    public void sendImage(Image image) {
        try {
            if (protocolClient.state != 1 || !running) {
                return;
            }
            if (System.currentTimeMillis() - lastHeartbeat >= 3000) {
                lastHeartbeat = System.currentTimeMillis();
                protocolClient.thread.send(protocolClient.thread.heartbeatPacket.toByteArray());
            }
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer pixels = plane.getBuffer();
            int frameWidth = plane.getRowStride() / plane.getPixelStride();
            protocolClient.sendFrame(pixels, pixels.remaining(), 0, VirtualDisplayPicType.TYPE_ENCODER_SFC, quality, frameWidth, height, 0);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "send frame:", e);
            handleMessage(new Message2(-1));
        }
    }

    /** Box commands: -2, -1 and 4 end the cast and tell the launcher; the rest are logged. */
    public void handleMessage(Message2 msg) {
        Log.i(TAG, "handleMessage " + msg.command);
        if (msg.command == -2 || msg.command == -1 || msg.command == 4) {
            quit(1);
            Intent intent = new Intent("virtualdisplay_brocast_msg_exception");
            intent.setPackage(activity.getPackageName());
            intent.putExtra("exception", "" + msg.command);
            activity.sendBroadcast(intent);
        }
    }

    public synchronized void releaseDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    @Override
    public void quit(int reason) {
        running = false;
        releaseDisplay();
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            activity.stopService(new Intent(activity, ServiceProjection.class));
        }
        protocolClient.stop();
    }

    /** Rebuilds the reader and display, as after a screen change. */
    @Override
    public void reconnectStopScreenCapture() {
        if (mediaProjection != null) {
            startCapture();
        }
    }

    /** Only the quality applies to raw frames; it takes effect with the rebuilt capture. */
    @Override
    public void updateProperties(int newQuality, int newResolution, int newFps) {
        quality = newQuality;
        reconnectStopScreenCapture();
    }

    @Override
    public boolean isActive() {
        return running;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
