package app.projection.control;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.content.Intent;

import com.lornevan.source.MainApplication;

import app.connection.tcp.TcpConnectionManager;
import app.multi.MultiData;
import app.netutil.DataUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The one-to-many H.264 sender. Size, quality and bitrate follow the rules of the 1:1
 * app.projection.capture.ScreenEncoder; the capture uses the grant ProjectionControlServer holds,
 * and every encoded buffer goes to all selected receivers through TcpConnectionManager as MultiData
 * cmd 89: frameType (the codec's buffer flags: 1 key frame, 2 codec config), angle (rotation in
 * degrees), width, height, then the H.264 bytes. Starts, stops and rebuilds run on the background
 * looper of its ProjectionHandler.
 */
public class ScreenEncoder {
    private static final String TAG_AVC = "ProjectionH264";
    /**
     * For the quality codes 48, 50 ... 60: the quality value, then the bitrate factor and offset of
     * its max fps (35, 40 ... 65).
     */
    private static final int[] QUALITY = {0x04, 0x02, 0x00, 0xFE, 0x08, 0x10, 0x20};
    private static final int[] BITRATE_FACTOR = {2500, 4167, 6667, 9375, 11770, 14270, 16666};
    private static final int[] BITRATE_OFFSET = {-500 * 1000, -1000 * 1000, -1333333, 0, 0, 0, 0};
    public static ScreenEncoder instance;
    public MainApplication app;
    public ProjectionControlServer controlServer;
    public MediaProjection projection;
    public Intent resultData;
    public int qualityProtocol = 52;
    public int resolutionProtocol = 64;
    public int fps = 30;
    public int quality = 0x00;
    public int encodeWidth = 480;
    public int encodeHeight = 864;
    public int deviceWidth;
    public int deviceHeight;
    public int densityDpi;
    public int bitrate = 4 * 1024 * 1024;
    /** Surface.ROTATION_* of the running capture. */
    public int rotation;
    /** Set to 1 (H.264) by a receiver's cmd 82. */
    public int codecType = 1;
    /** Raised by a pause; rotations are not followed while it is set. */
    public boolean changing;
    public boolean sendLoopRunning;
    /** Serializes starts, rebuilds and releases. */
    public final byte[] pendingData = {0};
    public ProjectionHandler handler;
    public MediaCodec mediaCodec;
    public Surface inputSurface;
    public VirtualDisplay virtualDisplay;
    public Thread sendThread;

    public static synchronized ScreenEncoder getInstance(MainApplication app) {
        if (instance == null) {
            instance = new ScreenEncoder(app);
        }
        return instance;
    }

    public ScreenEncoder(MainApplication app) {
        this.app = app;
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        deviceWidth = metrics.widthPixels;
        deviceHeight = metrics.heightPixels;
        densityDpi = metrics.densityDpi;
        HandlerThread thread = new HandlerThread(TAG_AVC);
        thread.start();
        handler = new ProjectionHandler(this, thread.getLooper());
    }

    /**
     * Resolution code 64, 66, 68 or 70 gives a short edge of 480, 640, 720 or 1080 (1080 only on a
     * panel at least 1080 wide, else 720; another code 640, and 1080 is encoded as 1088 where the
     * panel allows). The long edge keeps the panel's aspect, rounded to the multiple of 16 whose
     * ratio is nearer. Quality code 48..60 sets the max fps 35..65, and the bitrate is factor * long
     * edge + offset, at least 500 kbit/s; another code keeps the quality.
     */
    public void applyQualityAndSize(int qualityCode, int resolutionCode) {
        int panelShort = Math.min(deviceWidth, deviceHeight);
        int panelLong = Math.max(deviceWidth, deviceHeight);
        int shortEdge = resolutionCode == 64 ? 480 : resolutionCode == 68 ? 720
                : resolutionCode == 70 ? (panelShort < 1080 ? 720 : 1080) : 640;
        double ratio = panelShort * 1.0 / panelLong;
        int longEdge = (int) (shortEdge / ratio);
        int up = (longEdge + 15) & ~15;
        int low = longEdge & ~15;
        longEdge = ratio - shortEdge * 1.0 / up > shortEdge * 1.0 / low - ratio ? low : up;
        encodeWidth = shortEdge == 1080 && panelShort >= 1088 ? 1088 : shortEdge;
        encodeHeight = longEdge;
        if (qualityCode >= 48 && qualityCode <= 60 && qualityCode % 2 == 0) {
            quality = QUALITY[(qualityCode - 48) / 2];
        }
        bitrate = bitrateFor(encodeHeight);
    }

    private int bitrateFor(int longEdge) {
        int level = 0;
        while (QUALITY[level] != quality) {
            level++;
        }
        return Math.max(500 * 1000, BITRATE_FACTOR[level] * longEdge + BITRATE_OFFSET[level]);
    }

    /** Settings changed while casting: new codes, and a running capture is rebuilt. */
    public void setVideoParams(int qualityCode, int resolutionCode, int fps) {
        synchronized (pendingData) {
            qualityProtocol = qualityCode;
            resolutionProtocol = resolutionCode;
            this.fps = fps;
            applyQualityAndSize(qualityCode, resolutionCode);
        }
        rebuildIfRunning();
    }

    /**
     * A receiver's cmd 82: encode at its screen size (short side as width, each side rounded up
     * to a multiple of 16) and density, the bitrate following the long side; a running capture is
     * rebuilt.
     */
    public void updateProperty(int width, int height, int density) {
        synchronized (pendingData) {
            encodeWidth = (Math.min(width, height) + 15) & ~15;
            encodeHeight = (Math.max(width, height) + 15) & ~15;
            densityDpi = density;
            bitrate = bitrateFor(encodeHeight);
        }
        rebuildIfRunning();
    }

    private void rebuildIfRunning() {
        if (sendLoopRunning) {
            handler.sendEmptyMessage(ProjectionHandler.MSG_CODE_START_SCREEN_CAPTURE);
        }
    }

    /**
     * (Re)starts capture: a codec and a mirroring virtual display at the encode size turned to the
     * screen's rotation, and the loop that sends what the codec gives.
     */
    public void initialAndRun() {
        synchronized (pendingData) {
            stopCoding(true);
            if (projection == null) {
                Log.e(TAG_AVC, "### projection is null.");
                return;
            }
            rotation = controlServer.getScreenRotation(app);
            boolean landscape = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
            final int width = landscape ? encodeHeight : encodeWidth;
            final int height = landscape ? encodeWidth : encodeHeight;
            Log.i(TAG_AVC, "start capture " + width + "*" + height + ", bitrate " + bitrate + ", fps " + fps);
            try {
                mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                format.setInteger("max-fps-to-encoder", fps);
                format.setInteger("repeat-previous-frame-after", 40);
                mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                inputSurface = mediaCodec.createInputSurface();
                mediaCodec.start();
            } catch (IOException e) {
                Log.e(TAG_AVC, "avcEncoder:", e);
                stopCoding(false);
                return;
            }
            virtualDisplay = projection.createVirtualDisplay("screen-mirror", width, height, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, inputSurface, null, null);
            final MediaCodec codec = mediaCodec;
            final int angle = rotation * 90;
            sendLoopRunning = true;
            sendThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    while (sendLoopRunning) {
                        try {
                            int index = codec.dequeueOutputBuffer(info, 10000L);
                            while (index >= 0) {
                                ByteBuffer buffer = codec.getOutputBuffer(index);
                                buffer.position(info.offset);
                                buffer.limit(info.offset + info.size);
                                byte[] frame = new byte[info.size];
                                buffer.get(frame);
                                sendFrame(info.flags, angle, width, height, frame);
                                codec.releaseOutputBuffer(index, false);
                                index = codec.dequeueOutputBuffer(info, 0);
                            }
                        } catch (Exception e) {
                            Log.e(TAG_AVC, "offerEncoder:", e);
                            break;
                        }
                    }
                    Log.i(TAG_AVC, "send loop exit.");
                }
            });
            sendThread.setDaemon(true);
            sendThread.start();
        }
    }

    public void sendFrame(int frameType, int angle, int width, int height, byte[] frame) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream(frame.length + 16);
        DataUtil.writeInt(payload, frameType);
        DataUtil.writeInt(payload, angle);
        DataUtil.writeInt(payload, width);
        DataUtil.writeInt(payload, height);
        payload.write(frame);
        TcpConnectionManager.getInstance(null).broadcastPacket(new MultiData(0, 89, payload.toByteArray()));
    }

    /** Ends the send loop (waiting for it when asked) and frees the codec and display; the grant stays. */
    public void stopCoding(boolean wait) {
        synchronized (pendingData) {
            sendLoopRunning = false;
            Thread thread = sendThread;
            sendThread = null;
            if (thread != null && wait && thread != Thread.currentThread()) {
                try {
                    thread.join(1000);
                } catch (InterruptedException e) {
                    Log.e(TAG_AVC, "join:", e);
                }
            }
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if (mediaCodec != null) {
                try {
                    mediaCodec.stop();
                    mediaCodec.release();
                } catch (Exception e) {
                    Log.e(TAG_AVC, "release mediaCodec:", e);
                }
                mediaCodec = null;
            }
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
        }
    }

    /** Stops coding and forgets the grant. */
    public void releaseLocked(boolean wait) {
        synchronized (pendingData) {
            stopCoding(wait);
            projection = null;
            resultData = null;
        }
    }

    public void release() {
        releaseLocked(true);
    }

    public boolean isReleased() {
        return mediaCodec == null && !sendLoopRunning;
    }
}
