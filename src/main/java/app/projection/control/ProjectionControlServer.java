/*
 * Coordinates screen casting through one shared instance. onActivityResult stores the granted
 * projection result, starts the TCP data threads and posts a delayed message to a main-looper
 * handler. That handler builds the MediaProjection, passes it to AudioRecorder, starts the H264 or
 * JPG pipeline according to encodeType, and then sends watermark and sound settings on a pool
 * thread. switchEncodeType releases one pipeline before starting the other and registers a
 * receiver that forwards rotation changes to the active pipeline's handler. encodeType must be set
 * before the grant arrives, and closeServer followed by release tears everything down.
 */
package app.projection.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import app.common.device.DeviceInfo;
import app.projector.settings.CastSettingsFragment;
import audio.socket.ClientSocketThread;
import app.recorder.AudioRecorder;
import app.connection.tcp.TcpConnectionManager;

import com.lornevan.multidevice.source.projection.service.MultiDeviceProjectionService;
import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;

public class ProjectionControlServer {
    private static final String TAG = "ProjectionControlServer";
    private static final String TAG_AVC = "ProjectionH264";
    private static final String TAG_JPG = "ProjectionJPG";
    private static final int HANDLE_FLAG_CREATE_PROJECTION = 1;

    public static ProjectionControlServer instance;
    public MainApplication app;
    public ConfigChangeReceiver configReceiver;
    public int requestCode;
    public int resultCode;
    public Intent resultIntent;
    public MediaProjectionManager mediaProjectionManager;
    public MediaProjection mediaProjection;
    /**
     * These byte arrays serve only as monitors. captureLock guards release, encodeLock serialises
     * switchEncodeType, receiverLock serialises rotation handling, and rotationLock guards
     * registering and unregistering the receiver.
     */
    public final byte[] captureLock = {0};
    /**
     * Last rotation seen by the receiver. Because it starts at 0, the first configuration change
     * in any other rotation is forwarded as a rotate message.
     */
    public int screenRotation = 0;
    public byte[] rotationLock = {0};
    // 1 and 2 are H264 encode types, 3 is JPG
    public int encodeType = 0;
    public byte[] encodeLock = {0};
    public final byte[] receiverLock = {0};

    /**
     * A null argument keeps the app already stored. If the very first call passes null, app stays
     * null until a later call supplies one.
     */
    public synchronized static ProjectionControlServer getInstance(MainApplication application) {
        if (instance == null) {
            instance = new ProjectionControlServer();
        }
        if (application != null) {
            instance.app = application;
        }
        return instance;
    }

    @SuppressLint("NewApi")
    public synchronized void onActivityResult(int reqCode, int resCode, Intent intent) {
        Log.i(TAG, "onActivityResult(): requestCode " + reqCode + ", resultCode " + resCode
                + ", Intent " + intent);
        if (resCode != Activity.RESULT_CANCELED) {
            resultIntent = intent;
            resultCode = resCode;
            requestCode = reqCode;

            TcpConnectionManager.getInstance(app).startDataThreads();
            handler.sendEmptyMessageDelayed(HANDLE_FLAG_CREATE_PROJECTION, 1000L);
        }
    }

    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_FLAG_CREATE_PROJECTION:

                    // Reads the resultCode and resultIntent saved by onActivityResult, so those
                    // fields must still hold the grant when this message runs.
                    mediaProjectionManager = (MediaProjectionManager)
                            app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    mediaProjection = mediaProjectionManager.getMediaProjection(resultCode,
                            resultIntent);
                    // From Android 14 a projection refuses to capture until a callback is registered.
                    mediaProjection.registerCallback(new MediaProjection.Callback() {}, handler);
                    // 设置AudioRecord传送MediaProjection
                    AudioRecorder recorder = AudioRecorder.getInstance(app);
                    // The projection is stored under projectionLock, and notifyAll wakes any
                    // thread waiting on that lock for it.
                    MediaProjection projection = mediaProjection;
                    synchronized (recorder.projectionLock) {
                        recorder.mediaProjection = projection;
                        recorder.projectionLock.notifyAll();
                    }

                    // Only codes 1, 2 and 3 start a pipeline. With the default 0, nothing is
                    // captured and only an error is logged.
                    if (encodeType == 1
                            || encodeType == 2
                            || encodeType == 3) {
                        switchEncodeType(encodeType);
                    } else {
                        Log.e(TAG, "###unknown projection encode type!");
                    }

                    // Runs on the thread pool because it sleeps. Watermark settings go out 2 s
                    // after capture starts, followed by the sound switch value. Each part has its
                    // own try, so a failed watermark send still lets the sound settings go out.
                    Runnable command = new Runnable() {
                        @Override
                        public void run() {
                            SharedPreferences mPreferences = app.preferences;
                            try {
                                Thread.sleep(2000L);
                                // Defaults apply when nothing is stored: watermark on (1), the
                                // resource's default name, and the given colour.
                                int watermarkSwitch = mPreferences.getInt("WATERMARK_SWITCH", 1);
                                String watermarkName = mPreferences.getString("WATERMARK_NAME",
                                        app.getString(R.string.text_default_watermark_name));
                                int watermarkColor = mPreferences.getInt("WATERMARK_COLOR", -2500135);
                                TcpConnectionManager.getInstance(app).sendIntStringInt(watermarkSwitch,
                                        watermarkName, watermarkColor);
                            } catch (Exception e) {
                                Log.e(TAG, "sendWatermarkConfig:", e);
                            }

                            try {
                                int switchMode = mPreferences.getInt("SOUND_SWITCH", 0);
                                int selectMode = mPreferences.getInt("SOUND_SELECT", 2);
                                TcpConnectionManager.getInstance(app).sendInt(switchMode);
                                // Only switch value 1 starts audio. The sound threads start first,
                                // then after another wait the recorder gets SOUND_SELECT (default
                                // 2) as its model and starts recording.
                                if (switchMode == 1) {
                                    Thread.sleep(2000L);
                                    TcpConnectionManager.getInstance(app).startSoundThreads();
                                    AudioRecorder recorder = AudioRecorder.getInstance(app);
                                    recorder.recorderModel = selectMode;
                                    // The minimum buffer for 16-bit stereo PCM at the recorder's
                                    // sample rate is set before startRecord runs.
                                    recorder.minBufferSize = AudioRecord.getMinBufferSize(recorder.sampleRate,
                                            AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                                    AudioRecorder.getInstance(app).startRecord();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "sendSoundConfig:", e);
                            }
                        }
                    };
                    MainApplication.threadPool.execute(command);
            }
        }
    };

    @SuppressLint("NewApi")
    public void release() {
        synchronized (captureLock) {
            if (mediaProjection != null) {
                Log.i(TAG, "release MediaProjection");
                try {
                    mediaProjection.stop();
                } catch (Throwable e) {
                    Log.e(TAG, "stop mediaProjection:", e);
                }

                resultIntent = null;
                resultCode = 0;
                mediaProjection = null;
                mediaProjectionManager = null;

                Intent intent = new Intent(app, MultiDeviceProjectionService.class);
                app.stopService(intent);
            }
        }
    }

    /**
     * Passes this server, the projection and the grant intent to the ScreenEncoder singleton,
     * reads the stored quality, resolution and fps, and applies them to the encoder. Capture is
     * started only through the encoder's handler.
     */
    public final void startH264Projection() {
        Log.i(TAG, "start projection with H264 type.");
        ScreenEncoder encoder = ScreenEncoder.getInstance(app);

        encoder.controlServer = this;
        encoder.projection = mediaProjection;
        // These local copies are used only for the log line.
        int requestCode = this.requestCode;
        int resultCode = this.resultCode;
        Intent resultData = this.resultIntent;
        Log.i(TAG_AVC, "onActivityResult(): requestCode " + requestCode + ", resultCode " + resultCode
                + ", Intent " + resultData);
        encoder.resultData = resultData;

        SharedPreferences mPreferences = app.preferences;
        // 读取保存的投屏设置参数
        int quality = mPreferences.getInt("VIDEO_QUALITY", 3);
        // Except when app.retryCount is 2 (VIP), stored settings rejected by CastSettingsFragment fall
        // back to quality 3, resolution 480 and 30 fps. VIP keeps the stored values unchanged.
        if (app.retryCount != 2 && CastSettingsFragment.isInvalidQuality(quality)) {
            quality = 3;// default value
        }
        int resolution = mPreferences.getInt("RESOLUTION", 480);
        if (app.retryCount != 2 && CastSettingsFragment.isHighResolution(resolution)) {
            resolution = 480;
        }
        int fps = mPreferences.getInt("FPS", 30);
        if (app.retryCount != 2 && CastSettingsFragment.isNonDefaultFps(fps)) {
            fps = 30;
        }

        // Quality and resolution are turned into protocol codes before they reach the encoder. fps
        // is passed through unchanged.
        quality = ClientSocketThread.toLevelValue(quality);
        resolution = ClientSocketThread.toResolutionCode(resolution);
        encoder.qualityProtocol = quality;
        encoder.resolutionProtocol = resolution;
        encoder.fps = fps;
        encoder.applyQualityAndSize(quality, resolution);
        Log.i(TAG_AVC, "init projection property: " + " quality=" + encoder.quality +
                ", eW*eH=" + encoder.encodeWidth + "*" + encoder.encodeHeight +
                ", deviceW*deviceH=" + encoder.deviceWidth + "*" + encoder.deviceHeight +
                ", fps=" + encoder.fps + ", mbitrate " + encoder.bitrate);

        // Holding pendingData makes the null check and the start decision one step with respect to
        // other code that locks it. A missing projection or intent releases the encoder instead of
        // starting it.
        synchronized (encoder.pendingData) {
            Log.i(TAG_AVC, "startScreenCapture()");
            if (encoder.projection == null || encoder.resultData == null) {
                Log.e(TAG_AVC, "### screen capture error :projection " + encoder.projection
                        + ", mIntent " + encoder.resultData + ".");
                encoder.releaseLocked(true);
            } else {
                // changing is cleared here because ProjectionHandler ignores rotate messages while
                // it is true.
                encoder.changing = false;
                // When the send loop is already running, only the settings above are updated and
                // no second start is posted.
                if (!encoder.sendLoopRunning) {
                    Message msg = new Message();
                    msg.what = ProjectionHandler.MSG_CODE_START_SCREEN_CAPTURE;
                    encoder.handler.sendMessage(msg);
                }
            }
        }
    }


    /**
     * Hands the manager, projection and grant to the ProjectionJpg singleton and starts its
     * capture directly. Screen density and size are filled in only when that singleton already has
     * an application.
     */
    public final void startJpgProjection() {
        Log.i(TAG, "start projection with JPG type.");
        ProjectionJpg projection = ProjectionJpg.getInstance(app);

        projection.rotationHelper = this;
        projection.projectionManager = mediaProjectionManager;
        projection.projection = mediaProjection;
        MainApplication jpgApp = projection.application;
        String initMessage;
        if (jpgApp != null) {
            projection.screenDensity = DeviceInfo.getScreenDensity(jpgApp);
            projection.screenWidth = DeviceInfo.getScreenWidth(projection.application);
            projection.screenHeight = DeviceInfo.getScreenHeight(projection.application);
            initMessage = "init params(json) is null!";
        } else {
            initMessage = "activity is bull when invoke initData().";
        }
        Log.e(TAG_JPG, initMessage);

        int requestCode = this.requestCode;
        int resultCode = this.resultCode;
        Intent resultData = this.resultIntent;
        Log.i(TAG_JPG, "onActivityResult(): requestCode " + requestCode + ", resultCode " + resultCode
                + ", Intent " + resultData);
        projection.resultCode = resultCode;
        projection.resultData = resultData;
        projection.startScreenCapture();
    }

    /**
     * Without a stored grant nothing happens, including receiver registration. Code 3 selects JPG,
     * and any other value selects H264. The unused pipeline is released first so the two never
     * capture together, and the chosen one starts only if it is currently released. The encodeType
     * field itself is not changed here.
     */
    public void switchEncodeType(int switchTo) {
        synchronized (encodeLock) {
            Log.i(TAG, "ready switch projection encode type to " + switchTo + ", mIntent " + resultIntent + ".");
            if (resultIntent == null) {
                return;
            }
            if (switchTo == 3) {
                if (!ScreenEncoder.getInstance(app).isReleased()) {
                    ScreenEncoder.getInstance(app).releaseLocked(true);
                }
                if (ProjectionJpg.getInstance(app).isReleased()) {
                    startJpgProjection();
                } else {
                    Log.i(TAG, "Projection of encode type " + switchTo + " is running.");
                }
            } else {
                if (!ProjectionJpg.getInstance(app).isReleased()) {
                    ProjectionJpg.getInstance(app).releaseAndWait(true);
                }
                if (ScreenEncoder.getInstance(app).isReleased()) {
                    startH264Projection();
                } else {
                    Log.i(TAG, "Projection of encode type " + switchTo + " is running.");
                }
            }

            // Called after every switch. registerConfigReceiver registers only once, so repeated
            // switches add no more receivers.
            registerConfigReceiver();
            Log.i(TAG, "switch projection completed.");
        }
    }

    @SuppressLint("NewApi")
    public int getScreenRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    // 屏幕旋转监测事件接收 BroadcastReceiver
    public class ConfigChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                Log.i(TAG, "public receiver: " + action);
                // A configuration change is not always a rotation, so a message goes out only when
                // the rotation differs from the last one seen. For example, with screenRotation 0,
                // a new rotation 1 and encodeType 2, a rotate message with arg1 1 goes to the
                // encoder's handler and screenRotation becomes 1. Other encode types only update
                // the stored value.
                if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                    synchronized (receiverLock) {
                        int currentRotation = getScreenRotation(app.getApplicationContext());
                        if (currentRotation != screenRotation) {
                            if (encodeType == 1
                                    || encodeType == 2) {
                                Message msg = new Message();
                                msg.what = ProjectionHandler.HANDLE_FLAG_SCREEN_ROTATE;
                                msg.arg1 = currentRotation;
                                // Handler.sendMessage returns false when the target looper is
                                // exiting, and that case is only logged.
                                if (!ScreenEncoder.getInstance(app).handler.sendMessage(msg)) {
                                    Log.e(TAG_AVC, "sendHandlerMessage \"" + msg + "\" failed!");
                                }
                            } else if (encodeType == 3) {
                                Message msg = new Message();
                                msg.what = ProjectionHandler.HANDLE_FLAG_SCREEN_ROTATE;
                                msg.arg1 = currentRotation;
                                if (!ProjectionJpg.getInstance(app).messageHandler.sendMessage(msg)) {
                                    Log.e(TAG_JPG, "sendHandlerMessage \"" + msg + "\" failed!");
                                }
                            }
                        }
                        screenRotation = currentRotation;
                    }
                }
            }
        }
    }

    /**
     * Registers on the application context so the receiver does not depend on any activity. The
     * null check on configReceiver keeps the registration single.
     */
    public final void registerConfigReceiver() {
        synchronized (rotationLock) {
            if (app != null) {
                if (configReceiver == null) {
                    try {
                        configReceiver = new ConfigChangeReceiver();
                        IntentFilter receiverFilter = new IntentFilter();
                        receiverFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
                        app.getApplicationContext().registerReceiver(configReceiver, receiverFilter);
                    } catch (Exception e) {
                        Log.e(TAG, "register myBroadcastReceiver:", e);
                    }
                }
            }
        }
    }

    /**
     * Stops what the cast started: the video encoder of either type, the sound recorder and the
     * rotation watch. release() then drops the grant.
     */
    public void closeServer() {
        // Reads the static instance fields instead of calling getInstance, so teardown never
        // creates a pipeline that was not running. The MediaProjection itself is stopped only by
        // release.
        if (ScreenEncoder.instance != null) {
            ScreenEncoder.instance.releaseLocked(true);
        }
        if (ProjectionJpg.instance != null) {
            ProjectionJpg.instance.releaseAndWait(true);
        }
        if (AudioRecorder.instance != null) {
            AudioRecorder.instance.stopRecord();
        }
        unregisterConfigReceiver();
    }

    /**
     * The finally block clears the field even if unregistering throws, so the next
     * registerConfigReceiver creates and registers a fresh receiver.
     */
    public void unregisterConfigReceiver() {
        synchronized (rotationLock) {
            try {
                Application application = app;
                if (application != null) {
                    if (configReceiver != null) {
                        application.getApplicationContext().unregisterReceiver(configReceiver);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "unregister myBroadcastReceiver", e);
            } finally {
                configReceiver = null;
            }
        }
    }

}
