/*
 * Captures the screen through MediaProjection, encodes it to H.264 with a surface-input
 * MediaCodec, and streams each encoded buffer to a connected receiver through ProjectionManager.
 * startScreenCapture connects the protocol client, then either reuses a live projection or asks
 * for screen-capture permission. The permission result arrives in doActivityResult, or in
 * handleActivityResult, which hands it to picHandler; either path builds the encoder, the virtual
 * display and a daemon capture thread. Receiver commands arrive through handleCommand or
 * updateProperties and change fps, resolution or quality; reconnectStopScreenCapture then rebuilds
 * the codec and display while the paused flag keeps the capture thread idle. Every rebuild holds
 * lock, and stopScreenCapture takes stopLock and then lock, so a stop's release never runs during
 * a rebuild; stopped, paused and captureThread are volatile fields that the capture thread polls.
 */
package app.projection.capture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;
import com.lornevan.source.activity.SourceMainNewActivity;
import com.lornevan.source.service.ServiceProjection;
import com.lornevan.virtualdisplay.VirtualDisplayPicType;

import app.core.system.device.info.DeviceInfo;
import app.projection.client.ClientThread;
import app.projection.client.ProjectionManager;
import app.projection.message.Message2;
import app.projector.settings.CastSettingsFragment;
import audio.socket.ClientSocketThread;
import app.netutil.DataUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ScreenEncoder extends RecorderListener {
    public static ScreenEncoder instance;
    /**
     * Recreated by each createEncoder and set to null by releaseResources; the capture thread
     * reads this field on every pass, so after a rebuild it drains the new codec.
     */
    public MediaCodec mediaCodec;
    public Surface inputSurface;
    public VirtualDisplay virtualDisplay;
    /**
     * Holds the most recently dequeued output, which goes to sendFrame before its index is
     * released back to the codec.
     */
    public ByteBuffer outputBuffer;
    // 编码后的数据
    public ByteBuffer[] outputBuffers;
    /**
     * Created once and reused across rebuilds; each dequeue overwrites its size and flags.
     */
    public MediaCodec.BufferInfo bufferInfo;
    // 获取得到的数据所在缓存区的坐标
    public int outputIndex;
    /**
     * Time of the last heartbeat check; the capture thread sends a heartbeat once 3000 ms have
     * passed since it.
     */
    public long lastStatsTime = System.currentTimeMillis();
    /**
     * Serializes encoder rebuilds; stops take it as well, inside stopLock.
     */
    public byte[] lock = new byte[]{0};
    /**
     * Starts true, so isActive and isRunning report false until a capture is built; set false just
     * before each build and true by stopScreenCapture or a rejected permission result.
     */
    public volatile boolean stopped = true;
    public MediaProjectionManager projectionManager;
    public MediaProjection mediaProjection;
    /**
     * Permission result saved by handleActivityResult for picHandler to turn into a projection.
     */
    public int resultCode;
    public Intent resultData;

    /**
     * After reconnectStopScreenCapture has run, width holds the short edge and height the long
     * edge; getEncodeSize swaps them for landscape rotations.
     */
    public int encodeWidth = 1280;
    public int encodeHeight = 720;
    /**
     * Level chosen from qualityProtocol; reconnectStopScreenCapture maps it to a frame-rate cap,
     * and that cap selects the bitrate formula.
     */
    public int quality = 0xFE;
    /**
     * Recomputed from the encode size and quality on each reconnect, with a floor of 500000.
     */
    public int bitrate = 4 * 1024 * 1024;
    /**
     * Passed to the encoder as KEY_FRAME_RATE; the cap sent as max-fps-to-encoder is fps instead.
     */
    public int frameRate = 60;
    /**
     * Key-frame interval in seconds for KEY_I_FRAME_INTERVAL.
     */
    public int iFrameInterval = 1;
    /**
     * Real display size in pixels at construction, in the orientation of that moment; reconnect
     * sizing takes its aspect ratio from these two values.
     */
    public int deviceWidth;
    public int deviceHeight;
    public int densityDpi;
    public int decoderType;
    public int renderType;
    /**
     * One of the Surface.ROTATION_* values, refreshed by updateRotation before each build.
     */
    public int screenOrientation;
    public Activity activity;
    /**
     * Connection to the receiver; a state of 1 means connected and gates both frame sending and
     * heartbeats.
     */
    public ProjectionManager protocolClient;

    /**
     * Runs on the main thread; message 1 from handleActivityResult starts capture with the stored
     * permission result and hands the new projection to the audio recorder.
     */
    public Handler picHandler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            Log.i("VirtualDisplayPicHandleH264", "handleMessage " + msg.what);
            // Only message 1 is handled; any other value is just logged.
            if (msg.what == 1) {
                // Builds in this order: size from the current rotation, then release of any old
                // codec and display, then the new encoder. The encoder comes before the display
                // because the display renders into the encoder's input surface.
                synchronized (lock) {
                    updateRotation();
                    int[] encodeSize = getEncodeSize();
                    int eW = encodeSize[0];
                    int eH = encodeSize[1];
                    stopped = false;
                    releaseResources();
                    createEncoder(eW, eH);
                    // resultCode and resultData must already hold a granted result;
                    // handleActivityResult stores them just before posting this message.
                    mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
                    // From Android 14 a projection refuses to capture until a callback is registered.
                    mediaProjection.registerCallback(new MediaProjection.Callback() {}, picHandler);
                    startVirtualDisplay(eW, eH);
                    // Audio capture reuses the same projection for its recording.
                    AudioRecorder.getInstance(activity).setMediaProjection(mediaProjection);
                }
            }
        }
    };

    /**
     * Needs an Activity for its window manager here and later for permission requests, services
     * and broadcasts.
     */
    public ScreenEncoder(Activity activity) {
        protocolClient = ProjectionManager.getInstance(activity);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = activity.getWindowManager();
        // getRealMetrics reports the full panel size, so the size includes areas such as system
        // bars.
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        deviceWidth = displayMetrics.widthPixels;
        deviceHeight = displayMetrics.heightPixels;
        densityDpi = displayMetrics.densityDpi;
        this.activity = activity;
        this.projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * Request code 1 matches the permission request in startScreenCapture. Returns -1 for another request
     * code, -2 for a denied request, 0 otherwise; both failures stop capture.
     */
    @Override
    public int doActivityResult(Context context,int requestCode, int resultCode, Intent data){
        if (requestCode != 1) {
            stopped = true;
            stopScreenCapture();
            return -1;
        }
        if (resultCode != Activity.RESULT_OK) {
            stopped = true;
            stopScreenCapture();
            return -2;
        }

        // On API 29 and later, the result goes to ServiceProjection, started as a foreground
        // service with the request code, result code and data as extras, and no encoder is built
        // here. Below that level, the projection and encoder are built directly.
        if (Build.VERSION.SDK_INT >= 29) {
            Intent projectionServiceIntent = new Intent(context, ServiceProjection.class);
            projectionServiceIntent.putExtra("requestCode", requestCode);
            projectionServiceIntent.putExtra("resultCode", resultCode);
            projectionServiceIntent.putExtra("data", data);
            context.startForegroundService(projectionServiceIntent);
        } else {
            synchronized (lock) {
                updateRotation();
                int[] encodeSize = getEncodeSize();
                int eW = encodeSize[0];
                int eH = encodeSize[1];
                stopped = false;
                releaseResources();
                createEncoder(eW, eH);
                // Unlike picHandler, this branch registers no projection callback; it runs only
                // below API 29.
                mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                startVirtualDisplay(eW, eH);
            }
        }

        String deviceName = SourceMainNewActivity.deviceName;
        // Watermark and sound settings go to the receiver on a pool thread. This is skipped when
        // no device name is known or for one specific name.
        if (deviceName != null && !deviceName.equals("SIGMA-PC")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    MainApplication app = (MainApplication) activity.getApplication();
                    SharedPreferences prefs = app.preferences;

                    // Watermark and sound sit in separate try blocks, so a failure sending one
                    // still lets the other run.
                    try {
                        // Defaults are switch 1, the localized default name and color 0xFFD9D9D9.
                        int soundSwitch = prefs.getInt("WATERMARK_SWITCH", 1);
                        String watermarkName = prefs.getString("WATERMARK_NAME", activity.getString(R.string.text_default_watermark_name));
                        int watermarkColor = prefs.getInt("WATERMARK_COLOR", 0xFFD9D9D9);
                        ProjectionManager.getInstance(app).sendWatermark(soundSwitch, watermarkName, watermarkColor);
                    } catch (Exception e) {
                        Log.e("VirtualDisplayPicHandleH264", "sendWatermarkConfig:", e);
                    }

                    try {
                        int soundSwitch = prefs.getInt("SOUND_SWITCH", 0);
                        int soundSelect = prefs.getInt("SOUND_SELECT", 2);
                        // Sound starts only when the saved switch is 1; the default of 0 leaves
                        // audio off.
                        if (soundSwitch == 1) {
                            ProjectionManager.getInstance(app).sendCommand(soundSwitch);
                            // Waits 2 s after the sound command before the audio recorder connects
                            // to port 20058 on the client thread's host.
                            Thread.sleep(2000);
                            AudioRecorder.getInstance(app).setTarget(ProjectionManager.getInstance(app).thread.host, 20058);
                            AudioRecorder.getInstance(app).setRecorderMode(soundSelect);
                            AudioRecorder.getInstance(app).connectAndRecord();
                        }
                    } catch (Exception e) {
                        Log.e("VirtualDisplayPicHandleH264", "sendSoundConfig:", e);
                    }
                }
            };
            MainApplication.threadPool.execute(r);
        }

        return 0;
    }


    @Override
    public boolean isActive() {
        return !this.stopped;
    }

    @Override
    public void quit(int reason) {
        stopScreenCapture();
    }

    @Override
    public void reconnectStopScreenCapture() {
        synchronized (lock) {
            // Returns without rebuilding whenever paused is already true, so rebuilds never nest.
            if (paused) {
                Log.i("VirtualDisplayPicHandleH264", "### reconnectStopScreenCapture->pause");
                return;
            }
            updateRotation();
            // paused makes the capture thread sleep instead of dequeuing, so it doesn't touch the
            // codec while the codec is replaced below.
            paused = true;
            int shortEdge = 720;
            // The resolution command picks the short edge. 70 gives 1080, or 720 on screens
            // narrower than 1080; 68 gives 720 and 64 gives 480. 66 and anything else, including
            // the initial 0, give 640.
            switch (resolutionProtocol) {
                case 70:
                    if (deviceWidth < 1080) { // 如果端设备宽度低于选择的分辨率，则按上一级；（目前只针对1080分辨率）
                        Log.i("VirtualDisplayPicHandleH264", "### device's width less 1080, change request 1080 to 720.");
                    } else {
                        shortEdge = 1080;
                    }
                    break;
                case 68:
                    shortEdge = 720;
                    break;
                case 64:
                    shortEdge = 480;
                    break;
                case 66:
                    shortEdge = 640;
                    break;
                default:
                    shortEdge = 640;
                    break;
            }

            int alignedShortEdge = shortEdge;
            // Only 1080 is raised to 1088 for 16 alignment, and only on devices at least 1088
            // wide; the long edge below is still derived from 1080.
            if(shortEdge == 1080 && deviceWidth >= 1088){
                alignedShortEdge = 1088; //16对齐
            }
            // 按原屏幕宽高比算出长边，再在上下两个16对齐的值中选宽高比更接近原屏幕的那个；
            double ratio = deviceWidth*1.0/(deviceHeight*1.0);
            // Example: 720 on a 1080x2340 screen gives a ratio of about 0.4615 and a long edge
            // near 1560, which is not a multiple of 16.
            int longEdge1 = (int) (shortEdge/ratio);
            // 向上取整
            int longEdge_4align_up = ((longEdge1 + 15) & (~15));
            // 向下取整
            int longEdge_4align_low = ((longEdge1 + 0) & (~15));
            // d.计算两个高宽比和实际设备宽高比ratio的差，差最小的那个高宽比值即为要设置的值；
            double ratio_up = shortEdge*1.0/(longEdge_4align_up*1.0);
            // The next line keeps whichever aligned candidate has a ratio nearer the screen's;
            // ties go to the rounded-up value. For the example, 1568 and 1552 give 0.4592 and
            // 0.4639. 0.4615 minus 0.4592 is 0.0023, under 0.4639 minus 0.4615 (0.0024), so 1568
            // wins.
            double ratio_low = shortEdge*1.0/(longEdge_4align_low*1.0);
            // e . 决定选用哪个差值比较小的那个数值
            int longEdge = ratio-ratio_up > ratio_low-ratio ? longEdge_4align_low : longEdge_4align_up;
            // 较小值作为编码宽度，较大值作为编码高度
            int t = Math.min(alignedShortEdge, longEdge);
            // The smaller edge becomes the width and the larger the height, so the example stores
            // encodeWidth 720 and encodeHeight 1568; in the 1088 case, the aligned short edge is
            // the one stored.
            longEdge = Math.max(alignedShortEdge, longEdge);
            shortEdge = t;

            encodeWidth = shortEdge;
            encodeHeight = longEdge;
            // 质量等级
            switch (qualityProtocol) {
                // Quality commands 48 to 60 set the level. Any other qualityProtocol, such as the
                // 0 left by stopScreenCapture, keeps the previous quality, which is 0xFE
                // initially.
                case 48:
                    this.quality = 0x04;
                    break;
                case 50:
                    this.quality = 0x02;
                    break;
                case 52:
                    this.quality = 0x00;
                    break;
                case 54:
                    this.quality = 0xFE;
                    break;
                case 56:
                    this.quality = 0x08;
                    break;
                case 58:
                    this.quality = 0x10;
                    break;
                case 60:
                    this.quality = 0x20;
                    break;
            }
            // Each quality level maps to a frame-rate cap that is used only to choose the bitrate
            // formula below; for example, 0xFE gives 50 and 0x04 gives 35.
            int maxFps; // 最大帧率
            switch (quality) {
                case 0x00:
                    maxFps = 45;
                    break;
                case 0x02:
                    maxFps = 40;
                    break;
                case 0x04:
                    maxFps = 35;
                    break;
                case 0x08:
                    maxFps = 55;
                    break;
                case 0x10:
                    maxFps = 60;
                    break;
                case 0x20:
                    maxFps = 65;
                    break;
                case 0xFE:
                    maxFps = 50;
                    break;
                default:
                    maxFps = 45;
                    break;
            }
            // 码率 = 系数 * 长边 + 偏移
            int bitrateFactor;
            // Bitrate is linear in the long edge. Level 0xFE (cap 50) with a long edge of 1568
            // gives 9375 * 1568 = 14,700,000. Level 0x04 (cap 35) with 1040 gives 2500 * 1040 -
            // 500000 = 2,100,000.
            int extValue;
            switch (maxFps) {
                case 20:
                    bitrateFactor = 417;
                    extValue = 166667;
                    break;
                case 30:
                    bitrateFactor = 1250;
                    extValue = 0;
                    break;
                case 35:
                    bitrateFactor = 2500;
                    extValue = -500 * 1000;
                    break;
                case 40:
                    bitrateFactor = 4167;
                    extValue = -1 * 1000 * 1000;
                    break;
                case 45:
                    bitrateFactor = 6667;
                    extValue = -1333333;
                    break;
                case 50:
                    bitrateFactor = 9375;
                    extValue = 0;
                    break;
                case 55:
                    bitrateFactor = 11770;
                    extValue = 0;
                    break;
                case 60:
                    bitrateFactor = 14270;
                    extValue = 0;
                    break;
                case 65:
                    bitrateFactor = 16666;
                    extValue = 0;
                    break;
                default:
                    bitrateFactor = 0;
                    extValue = 0;
                    break;
            }

            // Math.max here is the long edge, since the two edges are already ordered; the floor
            // below keeps small sizes with negative offsets at 500000 or more.
            bitrate = bitrateFactor * Math.max(shortEdge, longEdge) + extValue;
            if (bitrate < 500 * 1000) {
                bitrate = 500 * 1000;
            }
            Log.i("VirtualDisplayPicHandleH264", "change attributes: screenOrientation " + screenOrientation
                    + ", quality=" + this.quality + ", eW*eH=" + encodeWidth + "*" + encodeHeight + ", deviceW*deviceH=" + deviceWidth + "*" + deviceHeight + ", fps=" + fps
                    + ", projection " + mediaProjection);
            // Without a projection, only the sizes and bitrate change, and they take effect at the
            // next build. With one, the codec and display are rebuilt in place, and the existing
            // capture thread keeps running against the new fields.
            if (mediaProjection != null) {
                int[] encodeSize = getEncodeSize();
                int eW = encodeSize[0];
                int eH = encodeSize[1];
                releaseResources();
                createEncoder(eW, eH);
                // The display is created directly rather than through startVirtualDisplay, so no
                // second capture thread starts.
                virtualDisplay = mediaProjection.createVirtualDisplay(
                        "screen-mirror",
                        eW,
                        eH,
                        densityDpi,
                        16,
                        inputSurface,
                        null,
                        null);
            } else {
                Log.i("VirtualDisplayPicHandleH264", "projection is null.");
            }
            // Clearing paused lets the capture thread resume dequeuing from the new codec.
            paused = false;
        }
    }

    /**
     * Outer lock of stopScreenCapture; concurrent stops wait on it before taking lock.
     */
    public byte[] stopLock = new byte[]{0};
    /**
     * While true, the capture thread sleeps 1 s per check and sends no frames.
     */
    public volatile boolean paused = false;
    /**
     * The capture loop runs only while this field names its own thread, so clearing or replacing
     * it ends the old loop.
     */
    public volatile Thread captureThread;
    /**
     * Receiver-requested frame rate, passed to the encoder as max-fps-to-encoder and reset to 60
     * on stop.
     */
    public int fps = 60;
    /**
     * Last resolution and quality commands, 0 until set; they are reset on stop, so the next
     * start's settings count as a change.
     */
    public int resolutionProtocol = 0;
    public int qualityProtocol = 0;

    public void handleCommand(Message2 msg2) {
        int cmd = msg2.command;
        Log.i("VirtualDisplayPicHandleH264", "handMsg(" + cmd + "): Hex " + Integer.toHexString(cmd));
        switch (cmd) {
            // Commands 25, 27, 29 and 31 are accepted and ignored.
            case 25:
            case 27:
            case 29:
            case 31:
                break;
            case 82:
                // ByteBuffer.wrap reads big-endian by default. The payload needs at least 12
                // bytes, holding quality, resolution and fps in that order, or getInt throws
                // BufferUnderflowException.
                ByteBuffer buffer = ByteBuffer.wrap(msg2.payload);
                updateProperties(buffer.getInt(), buffer.getInt(), buffer.getInt());
                break;
            case 72:
                int newFps = DataUtil.bytesToInt(msg2.payload);
                // Each settings command rebuilds only when its value actually differs from the
                // stored one.
                if (fps != newFps) {
                    fps = newFps;
                    reconnectStopScreenCapture();
                }
                break;
            case 64:
            case 66:
            case 68:
            case 70:
                if (resolutionProtocol != cmd) {
                    resolutionProtocol = cmd;
                    reconnectStopScreenCapture();
                }
                break;
            case 48:
            case 50:
            case 52:
            case 54:
            case 56:
            case 58:
            case 60:
                if (qualityProtocol != cmd) {
                    qualityProtocol = cmd;
                    reconnectStopScreenCapture();
                }
                break;
            case 33:
                // Requests an immediate sync frame from the current encoder; this key takes the
                // value 0.
                if (mediaCodec != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                    mediaCodec.setParameters(bundle);
                } else {
                    Log.e("VirtualDisplayPicHandleH264", "### Unable request KEY_FRAME, mediaCodec is null.");
                }
                break;
            case -2:
            case -1:
            case 4:
                // Codes -2, -1 and 4 end the session. A broadcast limited to this app's package
                // carries the code as a string, and then capture stops; the capture thread and
                // startScreenCapture send -1 themselves on failure.
                Intent it = new Intent("virtualdisplay_brocast_msg_exception");
                it.setPackage(activity.getPackageName());
                it.putExtra("exception", "" + cmd);
                activity.sendBroadcast(it);
                stopScreenCapture();
                break;
            default:
                Log.e("VirtualDisplayPicHandleH264", "### unknown cmd: " + cmd);
                break;
        }
    }

    public void stopScreenCapture() {
        synchronized (stopLock) { // 防止同时被多个线程调用
            synchronized (lock) {
            // Nothing is done when there is no projection, capture is already marked stopped and
            // no capture thread exists, so repeated stops return here.
            if (mediaProjection == null && stopped && captureThread == null) { // 防止重复停止
                return;
            }
            Log.i("VirtualDisplayPicHandleH264", "stopScreenCapture()");
            stopped = true;
            // Resetting the settings makes the next startScreenCapture's updateProperties see a
            // change, which recomputes size and bitrate.
            paused =  false;
            fps = 60;
            resolutionProtocol = 0;
            qualityProtocol = 0;
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
            if(captureThread != null){ // 中断编码线程;
                // Interrupting wakes the thread from a pause sleep; with the field cleared and
                // stopped set, its loop ends at the next check.
                captureThread.interrupt();
                captureThread = null;
            }
            this.releaseResources();
            }
            // Outside lock but still inside stopLock, the foreground service and protocol client
            // are stopped only after the codec and display are released.
            if (Build.VERSION.SDK_INT >= 29) {
                activity.stopService(new Intent(activity, ServiceProjection.class));
            }
            this.protocolClient.stop();
            // After stopping, the client still points its listener at this encoder, with no
            // display handler.
            this.protocolClient.listener = this;
            this.protocolClient.displayHandler = null;
        }
    }

    public void updateRotation() {
        // Callers run this before getEncodeSize, so the size follows the current orientation.
        screenOrientation = ((WindowManager) this.activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    /**
     * A call with all three values unchanged only logs; any difference rebuilds through reconnectStopScreenCapture.
     */
    @Override
    public void updateProperties(int newQuality, int newResolution, int newFps) {
        if (qualityProtocol == newQuality && resolutionProtocol == newResolution && fps == newFps) {
            Log.w("VirtualDisplayPicHandleH264", "Property not change: qualityProtocol " + newQuality
                    + ", resolutionProtocol " + newResolution + ", fpsProtocol " + newFps);
        } else {
            this.qualityProtocol = newQuality;
            this.resolutionProtocol = newResolution;
            this.fps = newFps;
            this.reconnectStopScreenCapture();
        }
    }

    @Override
    public void handleActivityResult(int resultCode, Intent data) {
        Log.i("VirtualDisplayPicHandleH264", "handleActivityResult: resultCode " + resultCode + ", data " + data);
        this.resultCode = resultCode;
        this.resultData = data;
        // Posts message 1, so the build runs on the main looper rather than on the caller's
        // thread.
        this.picHandler.sendEmptyMessage(1);
    }

    @Override
    public boolean isRunning() {
        return !this.stopped;
    }

    /**
     * MediaCodec requires configure before createInputSurface, and createInputSurface before
     * start; the surface is what the virtual display draws into.
     */
    public void createEncoder(int encodeWidth, int encodeHeight) {
        try {
            Log.i("VirtualDisplayPicHandleH264", "avcEncoder: kbr=" + bitrate + ", kfr=" + frameRate + ", kifi=" + iFrameInterval + ", w*h=" + encodeWidth + "*" + encodeHeight + ", fps=" + fps);
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaFormat mFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, encodeWidth, encodeHeight);
            // Bitrate and frame rate come from the fields, and the size from the arguments, which
            // getEncodeSize has already rotated.
            mFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            mFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            mFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            mFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
            // fps caps the rate of frames passed to the encoder. The value 40 is the delay in
            // microseconds after which the last frame is repeated when no new one arrives.
            mFormat.setInteger("max-fps-to-encoder", fps);
            mFormat.setInteger("repeat-previous-frame-after", 40);
            mediaCodec.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = mediaCodec.createInputSurface();
            mediaCodec.start();
            // The array is read once per build, and the capture thread indexes it with each
            // dequeued index.
            outputBuffers = mediaCodec.getOutputBuffers();
            if (bufferInfo == null) {
                bufferInfo = new MediaCodec.BufferInfo();
            }
        } catch (IOException e) {
            // Only IOException is caught; other exceptions from configure or start reach the
            // caller.
            Log.i("VirtualDisplayPicHandleH264", "avcEncoder:", e);
        }
    }

    public int[] getEncodeSize() {
        int eW = encodeWidth;
        int eH = encodeHeight;
        // ROTATION_90 and ROTATION_270 swap width and height, so 720x1568 becomes 1568x720; any
        // other value keeps the stored order.
        switch (screenOrientation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                eW = encodeWidth;
                eH = encodeHeight;
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                eW = encodeHeight;
                eH = encodeWidth;
                break;
        }
        return new int[]{eW, eH};
    }

    public void releaseResources() {
        // Skipped entirely when there is neither a codec nor a display. Otherwise the codec,
        // surface and display are released in separate try/finally blocks, so one failing release
        // still lets the others run and every field ends null.
        if (mediaCodec != null || virtualDisplay != null) {
            Log.i("VirtualDisplayPicHandleH264", "release resource: mediaCodec[" + mediaCodec + "], display[" + virtualDisplay + "].");
            try {
                if (mediaCodec != null) {
                    // An exception in flush or stop skips release and is logged.
                    mediaCodec.flush();
                    mediaCodec.stop();
                    mediaCodec.release();
                }
            } catch (Exception e) {
                Log.e("VirtualDisplayPicHandleH264", "release mediaCodec:", e);
            } finally {
                mediaCodec = null;
            }

            try {
                if (inputSurface != null) {
                    inputSurface.release();
                }
            } catch (Exception e) {
                Log.e("VirtualDisplayPicHandleH264", "release mSurface:", e);
            } finally {
                inputSurface = null;
            }

            try {
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                }
            } catch (Exception e) {
                Log.e("VirtualDisplayPicHandleH264", "release display:", e);
            } finally {
                virtualDisplay = null;
            }
        }
    }

    /**
     * Needs mediaProjection and the inputSurface from a prior createEncoder; the display renders
     * the screen into that surface at eW x eH.
     */
    public void startVirtualDisplay(int eW, int eH) {
        // Refreshes screenOrientation, which the capture thread uses to tag each frame.
        updateRotation();
        virtualDisplay = mediaProjection.createVirtualDisplay(
                "screen-mirror",
                eW,
                eH,
                densityDpi,
                16,
                inputSurface,
                null,
                null);
        // 启动线程，开始持续编码
        captureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs until stopped is set or a newer capture thread replaces this one; an
                // interrupt during a sleep arrives as an exception that is logged, after which
                // stopped is checked again.
                while (!stopped && captureThread == Thread.currentThread()) {
                    try {
                        // 3秒检测一次服务器连接状态
                        if (System.currentTimeMillis() - lastStatsTime >= 3000) {
                            // Runs on each pass, but a heartbeat goes out only when 3 s have
                            // passed and the client state is 1.
                            lastStatsTime = System.currentTimeMillis();
                            if (protocolClient.state == 1) { // Socket 状态为已连接
                                ClientThread clientThread = protocolClient.thread;
                                clientThread.send(clientThread.heartbeatPacket.toByteArray());
                            }
                        }
                        // During a rebuild the codec may be swapped, so the thread sleeps 1 s and
                        // skips dequeuing.
                        if (paused) {
                            Thread.sleep(1000); // 暂停时，则休眠
                            continue;
                        }

                        try {
                            // Waits up to 1600 microseconds. Any exception here, such as from a
                            // released or null codec, simply restarts the loop.
                            outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 1600L);
                        } catch (Exception e) {
                            continue;
                        }

                        // A negative result, such as a try-again or change notice, ends the drain;
                        // buffers that are ready at once are drained with a zero timeout.
                        while (outputIndex >= 0) {
                            outputBuffer = outputBuffers[outputIndex];
                            // Buffers are released even when not sent, so a pause or a lost
                            // connection drops frames instead of holding codec buffers.
                            if (!paused && protocolClient.state == 1) {
                                // Rotations 0 to 3 are sent as 1 to 4.
                                int deviceRotation = 1;
                                switch (screenOrientation) {
                                    case Surface.ROTATION_0://0
                                        deviceRotation = 1;
                                        break;
                                    case Surface.ROTATION_90: //1
                                        deviceRotation = 2;
                                        break;
                                    case Surface.ROTATION_180: //2
                                        deviceRotation = 3;
                                        break;
                                    case Surface.ROTATION_270: //3
                                        deviceRotation = 4;
                                        break;
                                }
                                int dataSize;
                                int localW, localH;
                                // The frame carries the rotated encode size, the same swap that
                                // getEncodeSize applies.
                                if (screenOrientation == Surface.ROTATION_90 || screenOrientation == Surface.ROTATION_270) {
                                    dataSize = bufferInfo.size;
                                    localW = encodeHeight;
                                    localH = encodeWidth;
                                } else {
                                    dataSize = bufferInfo.size;
                                    localW = encodeWidth;
                                    localH = encodeHeight;
                                }
                                // bufferInfo.flags is passed along, so the receiver gets the
                                // codec's flags for config and key frames.
                                protocolClient.sendFrame(outputBuffer, dataSize, deviceRotation, VirtualDisplayPicType.TYPE_ENCODER_H1, 4, localW, localH, bufferInfo.flags);
                            }
                            mediaCodec.releaseOutputBuffer(outputIndex, false);
                            outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                        }
                    } catch (Exception e) {
                        Log.e("VirtualDisplayPicHandleH264", "offerEncoder:", e);
                        // Only an IOException ends the session through command -1; other errors
                        // are logged and the loop continues.
                        if (e instanceof IOException) {
                            handleCommand(new Message2(-1));
                        }
                    }
                }
                Log.i("VirtualDisplayPicHandleH264", "###capture thread exit.");
            }
        });
        // As a daemon thread, it doesn't keep the JVM alive on exit.
        captureThread.setDaemon(true);
        captureThread.start();
    }

    @Override
    public void startScreenCapture(String host) {
        Log.i("VirtualDisplayPicHandleH264", "startScreenCapture(): " + host);
        String deviceName = SourceMainNewActivity.deviceName;
        if (deviceName != null && !deviceName.equals("SIGMA-PC")) {
            MainApplication app = (MainApplication) this.activity.getApplication();
            SharedPreferences prefs = app.preferences;
            // Saved quality defaults to 3, resolution to 480 and fps to 30.
            int qualitySetting = prefs.getInt("VIDEO_QUALITY", 3);
            // Unless retryCount is 2, saved values flagged by CastSettingsFragment fall back to quality
            // 3, 480 and 30 fps.
            if (app.retryCount != 2 && CastSettingsFragment.isInvalidQuality(qualitySetting)) {
                qualitySetting = 3;
            }
            int resolutionSetting = prefs.getInt("RESOLUTION", 480);
            if (app.retryCount != 2 && CastSettingsFragment.isHighResolution(resolutionSetting)) {
                resolutionSetting = 480;
            }
            int fpsSetting = prefs.getInt("FPS", 30);
            if (app.retryCount != 2 && CastSettingsFragment.isNonDefaultFps(fpsSetting)) {
                fpsSetting = 30;
            }
            // Converts the saved settings to protocol codes and applies them; without a
            // projection, this only recomputes encode size and bitrate.
            updateProperties(ClientSocketThread.toLevelValue(qualitySetting), ClientSocketThread.toResolutionCode(resolutionSetting), fpsSetting);
        }

        updateRotation();
        int eW = 0, eH = 0;
        int[] encodeSize = getEncodeSize();
        eW = encodeSize[0];
        eH = encodeSize[1];
        try {
            String devInfo = DeviceInfo.describe(activity);
            Log.i("VirtualDisplayPicHandleH264", "init H264: width " + eW + ", height " + eH + ", decoder_type " + decoderType + ", render_type " + renderType);
            // Opens the protocol connection on port 20057, passing the rotated size twice, and
            // points audio at port 20058 on the same host.
            this.protocolClient.start(host, 20057, eW, eH, eW, eH, VirtualDisplayPicType.TYPE_ENCODER_H1, 20, decoderType, renderType, devInfo);
            this.protocolClient.listener = this;
            this.protocolClient.displayHandler = null;
            AudioRecorder.getInstance(activity).setTarget(host, 20058);
        } catch (Exception e2) {
            Log.e("VirtualDisplayPicHandleH264", "initJni:", e2);
        }
        // 编码器在开启状态，此时mediaProjection还在（在后台），就会立即自己进入编码；
        if (this.protocolClient.state == 1) {
            // A still-live projection gets a new codec and display at once. Otherwise permission
            // is requested with request code 1, which doActivityResult expects.
            synchronized (lock) {
                if (mediaProjection != null) {
                    releaseResources();
                    stopped = false;
                    createEncoder(eW, eH);
                    startVirtualDisplay(eW, eH);
                } else {
                    Intent intent = projectionManager.createScreenCaptureIntent();
                    activity.startActivityForResult(intent, 1);
                }
            }
        } else {
            Log.e("VirtualDisplayPicHandleH264", "###Failed to start Screen Capture by socket status " + this.protocolClient.state);
            // A failed connection is handled like receiver error -1: broadcast, then stop.
            handleCommand(new Message2(-1));
        }
    }
}
