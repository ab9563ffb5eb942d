/*
 * Captures the device screen through MediaProjection into an ImageReader-backed virtual display
 * and pushes each RGBA frame to a native sender through JNIUtil, with optional audio through
 * AudioDisplayHandler. One shared instance is built by getInstatnce; its constructor copies
 * busybox into the app data directory and reads the display density. start leads to
 * startScreenSharing, which binds the ImageReader and, when no projection is held, asks the user
 * for capture permission; the Activity must then pass its result to doActivityResult, which
 * creates the virtual display. Frames arrive on a background HandlerThread: the first frame after
 * a start sizes and opens the native session, and later frames send heartbeats and pixel data.
 * Failures stop sharing and are broadcast, while runningStatus, pause, the JNI handle and
 * Constants.rotate are shared between the caller, the frame thread and a rotation polling thread.
 */
package com.lornevan.virtualdisplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.lornevan.virtualdisplay.jni.JNIUtil;
import com.lornevan.virtualdisplay.util.CNative;
import com.lornevan.virtualdisplay.util.ShellUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 投屏管理类
 *
 */
@SuppressLint("NewApi")
public class VirtualDisplayPicHandle extends VirtualDisplayHandler implements DisplayPicHandle {
    /**
     * Shared by both getInstatnce overloads; getInstance returns it as is, so it is null until one
     * of them has run.
     */
    private static VirtualDisplayPicHandle instance = null;
    private static final String TAG = "VirtualDisplayPicHandle";
    private AudioDisplayHandler audioDisplayHandler;
    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private Surface mSurface;
    //--------连接参数---------
    private String SinkIP = "192.168.43.1";
    private final static int SinkPort = 20057;
    /**
     * Sent with every frame to sendMsg; the constructor's setConfig call sets it to 2.
     */
    private int SFCQuality = 4;
    /**
     * Request code passed to startActivityForResult and checked again in doActivityResult.
     */
    private final static int PERMISSION_CODE = 1;
    private Activity mActivity;
    /**
     * Action of the broadcast sent by sendExceptionMsg, whose "exception" extra holds the code as
     * a string.
     */
    public static final String VIRTUALDISPLAY_BROCAST_MSG_EXCEPTION = "virtualdisplay_brocast_msg_exception";
    /**
     * ew and eh size the ImageReader and the virtual display and are passed with each frame to
     * sendMsg.
     */
    private int ew = 1280;
    private int eh = 720;
    /**
     * Padded frame size given to the native init; zero means the next frame must open the session,
     * and startScreenSharing resets both to zero.
     */
    private int jNIWidth = 0;
    private int jNIHeight = 0;
    /**
     * Buffer capacity given to native init; the frame throttle measures usage against it.
     */
    private int jniBufferCapacity = 10;
    /**
     * Last value returned by sendMsg; a negative value is treated as a failure code.
     */
    private int jniBufferCapacityRemain = jniBufferCapacity;
    private int render_type;
    private int decoder_type;
    private int mScreenDensity;
    private boolean isDebug = false;
    /**
     * Runs on the HandlerThread made in init and receives the image callbacks, the projection
     * callback and virtual display events.
     */
    private Handler backgroudHandler = null;
    private VirtualDisplay mVirtualDisplay;
    private int count = 0;
    private boolean runningStatus = false;
    /**
     * Time of the last heartbeat, compared against a 3000 ms interval in onImageAvailable.
     */
    private long currentTime = System.currentTimeMillis();
    private JNIUtil jniUtil = JNIUtil.getInstance();
    /**
     * Recreated by each bindImageReader; its surface is the virtual display's target.
     */
    ImageReader mImageReaderM = null;
    private boolean isAudioRecordOpen;
    /**
     * Rotation polling thread, started at most once per instance.
     */
    private Thread screenOrientationThread = null;
    int index = 0;

    /**
     * The type arguments are not used here; getInstatnce applies them afterwards through setType.
     * The busybox copy is what startPlayVideo runs, and an IOException is only printed.
     */
    private VirtualDisplayPicHandle(Activity activity, int type_decoder, int type_render) {
        mActivity = activity;
        Constants.APP_PROCESS_NAME = Common.getCurProcessName(activity);
        Log.i("Sigma-virtualdisplay", "Curren version : 1.0.0.409, process name : " + Constants.APP_PROCESS_NAME);
        try {
            CNative.copyFile("/data/data/" + Constants.APP_PROCESS_NAME, "busybox");
            Common.chmodFile(new File("/data/data/" + Constants.APP_PROCESS_NAME + "/busybox"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Needs mActivity already assigned, because setConfig reads the default display metrics
        // through it.
        setConfig(ew, eh, 2);
        init();
    }
    /**
     * On later calls the activity argument is ignored and the first Activity is kept; only the
     * audio flag and the decoder and render types are updated.
     */
    public static VirtualDisplayPicHandle getInstatnce(Activity activity, int type_decoder, int type_render,boolean isAudioRecordOpen) {
        if(instance==null) {
            instance = new VirtualDisplayPicHandle(activity, type_decoder, type_render);
        }
        instance.setAudioState(isAudioRecordOpen);
        instance.setType(type_decoder, type_render);
        return instance;
    }
    /**
     * A type_decoder outside 0..2 leaves decoder_type unchanged. Any nonzero type_render selects
     * TYPE_RENDER_SOFTWARE.
     */
    private void setType(int type_decoder, int type_render) {
        if(type_decoder == 0) {
            this.decoder_type = VirtualDisplayPicType.TYPE_DECODER_H1;
        }else if(type_decoder == 1) {
            this.decoder_type = VirtualDisplayPicType.TYPE_DECODER_HF;
        }else if(type_decoder == 2) {
            this.decoder_type = VirtualDisplayPicType.TYPE_DECODER_SFC;
        }
        if(type_render == 0) {
            this.render_type = VirtualDisplayPicType.TYPE_RENDER_HARDWARE;
        }else {
            this.render_type = VirtualDisplayPicType.TYPE_RENDER_SOFTWARE;
        }
    }
    private void setAudioState(boolean isAudioRecordOpen) {
        this.isAudioRecordOpen = isAudioRecordOpen;
    }
    /**
     * Leaves isAudioRecordOpen unchanged, which is false on first creation.
     */
    public static VirtualDisplayPicHandle getInstatnce(Activity activity, int type_decoder, int type_render) {
        if(instance==null) {
            instance = new VirtualDisplayPicHandle(activity, type_decoder, type_render);
        }
        instance.setType(type_decoder, type_render);
        return instance;
    }
    public static VirtualDisplayPicHandle getInstance() {
        return instance;
    }
    @Override
    public void initAudioDisplay(Activity context,int rawID,int recordType) {
        audioDisplayHandler = AudioDisplayHandler.getInstance(context, rawID, recordType);
        audioDisplayHandler.registerHeadsetPlugService();
    }

    /**
     * New sizes take effect only when bindImageReader and createVirtualDisplay next run.
     */
    public void setConfig(int w, int h, int quality) {
        Log.e(TAG, "init sfc config width:"+w+"---height:"+h+"---quality:"+quality);
        this.ew = w;
        this.eh = h;
        this.SFCQuality = quality;
        Display mDisplay;
        mDisplay = mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mDisplay.getMetrics(displayMetrics);
        mScreenDensity = displayMetrics.densityDpi;
    }

    private void init() {
        // The null check makes sure the handler thread and handler are created only once.
        if (mProjectionManager == null) {
            HandlerThread handlerThread = new HandlerThread("LornevanSreenHandler");
            handlerThread.start();
            backgroudHandler = new Handler(handlerThread.getLooper());
            mProjectionManager = (MediaProjectionManager) mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
    }
    /**
     * Reuses an existing handle by registering this object with it; otherwise it opens a session,
     * with audio at 48000 Hz and 2 channels when enabled. Callers treat 0 and -1 as failure, and
     * any exception is mapped to -1.
     */
    private long initJni(int jNIWidth, int jNIHeight) {
        showLog("1 initJni  handle : ");
        long handle = -1;
        if(jniUtil.getHandle() != -1) {
            jniUtil.setHandle(jniUtil.getHandle(), this);
            handle = jniUtil.getHandle();
        }else {
            try {

                if(isAudioRecordOpen) {
                    Log.i("VirtualDisplayPicHandle", "=====jniUtil.initWithAudio==========");
                    handle = jniUtil.initWithAudio(SinkIP, SinkPort, jNIWidth, jNIHeight, jNIWidth, jNIHeight, VirtualDisplayPicType.TYPE_ENCODER_SFC,
                            jniBufferCapacity, 1, 0,
                            48000, 2, decoder_type, render_type);

                    jniUtil.setHandle(handle, VirtualDisplayPicHandle.this);
                }else {
                    Log.i("VirtualDisplayPicHandle", "=====jniUtil.init=========="+decoder_type+","+render_type);
                    handle =
                            jniUtil.init(SinkIP, SinkPort, jNIWidth, jNIHeight, jNIWidth, jNIHeight, VirtualDisplayPicType.TYPE_ENCODER_SFC, jniBufferCapacity, decoder_type, render_type);
                    jniUtil.setHandle(handle, VirtualDisplayPicHandle.this);
                }
                showLog("initJni  handle : " + handle);
            } catch (Exception e) {
                e.printStackTrace();
                handle = -1;
            }
        }

        return handle;
    }

    public void bindImageReader() {
        // Closing the old reader first releases its images before a replacement at ew by eh,
        // RGBA_8888, holding up to 5 images, is made; mSurface must be set before
        // createVirtualDisplay uses it.
        if (mImageReaderM != null) {
            mImageReaderM.close();
            mImageReaderM = null;
        }
        mImageReaderM = ImageReader.newInstance(ew, eh, PixelFormat.RGBA_8888, 5);
        mSurface = mImageReaderM.getSurface();
        ImageAvailableListener imageAvailableListener = new ImageAvailableListener();
        mImageReaderM.setOnImageAvailableListener(imageAvailableListener, backgroudHandler);
    }

    /**
     * Runs on backgroudHandler; the whole body holds Constants.SyncObject, and the inner
     * synchronized blocks re-enter the same lock.
     */
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(final ImageReader mImageReader) {
            synchronized (Constants.SyncObject) {
                showLog("onImageAvailable...");
                // acquireLatestImage drops older queued frames and returns null when none is
                // ready.
                Image mImage = mImageReader.acquireLatestImage();
                if (mImage != null) {
                    final Image.Plane[] planes = mImage.getPlanes();
                    final Image.Plane plane = planes[0];
                    final ByteBuffer mBuffer = plane.getBuffer();
                    // The row stride can exceed the visible width, so the native width includes
                    // the padding: with ew 1280, pixelStride 4 and rowStride 5184, rowPadding is
                    // 64 and jNIWidth is 1280 + 16 = 1296.
                    if (jNIWidth == 0 || jNIHeight == 0) {
                        final int pixelStride = plane.getPixelStride();
                        final int rowStride = plane.getRowStride();
                        final int rowPadding = rowStride - pixelStride * ew;

                        jNIWidth = ew + rowPadding / pixelStride;
                        jNIHeight = eh;
                        long handle = initJni(jNIWidth, jNIHeight);
                        // The image is closed before returning so the reader does not run out of
                        // images; sendExceptionMsg also stops sharing.
                        if (handle == 0 || handle == -1) {
                            mImage.close();

                            runningStatus = false;
                            sendExceptionMsg(handle);
                            return;
                        } else {
                            jniUtil.setHandle(handle, VirtualDisplayPicHandle.this);
                        }
                    }
                    // The heartbeat is sent only when a frame arrives and at least 3000 ms have
                    // passed since the last one.
                    if (System.currentTimeMillis() - currentTime >= 3000) {
                        currentTime = System.currentTimeMillis();
                        if (jniUtil.getHandle() != 0 && jniUtil.getHandle() != -1) {
                            synchronized (Constants.SyncObject) {
                                jniUtil.heartbeat(jniUtil.getHandle());
                            }
                        }
                    }
                    // While paused or stopped, the frame is still acquired and closed but not
                    // sent.
                    if (runningStatus && jniUtil.getHandle() != 0 && jniUtil.getHandle() != -1 && !pause) {
                        synchronized (Constants.SyncObject) {
                            jniBufferCapacityRemain =
                                    jniUtil.sendMsg(jniUtil.getHandle(), mBuffer, mBuffer.remaining(), Constants.rotate,
                                            VirtualDisplayPicType.TYPE_ENCODER_SFC, SFCQuality, ew, eh);
                        }
                    }

                     // Any negative result is reported and stops sharing. A result of -1 is
                     // reported as -10.
                     if (jniBufferCapacityRemain < 0) {
                        if (jniBufferCapacityRemain == -1) {
                            jniBufferCapacityRemain = -10;
                        }
                        sendExceptionMsg(jniBufferCapacityRemain);

                    }
                    showLog("send msg...result:" + jniBufferCapacityRemain);
                    // sendExceptionMsg has already stopped sharing and closed the handle, so
                    // closeJniUtil here only resets it to -1 before initJni opens a fresh session
                    // of the same size.
                    if (jniBufferCapacityRemain < 0) {
                        closeJniUtil(1);
                        initJni(jNIWidth, jNIHeight);
                    }
                    try {
                        // The delay grows with the square of buffer usage: capacity 10 and remain
                        // 7 give use 3 and a 9 ms sleep, remain 10 gives no sleep, and a failure
                        // value of -10 gives use 20 and 400 ms.
                        int use = jniBufferCapacity - jniBufferCapacityRemain;
                        if(isDebug) {
                            Log.i(TAG,"use:"+use+",remain:"+jniBufferCapacityRemain);
                        }
                         Thread.sleep(use * use);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(isDebug) {
                        saveBufferToFile(plane,mBuffer);
                    }
                    mImage.close();
                }
            }
        }
        @SuppressLint("SdCardPath")
        private void saveBufferToFile(Image.Plane plane,ByteBuffer buffer) {
            final int pixelStride = plane.getPixelStride();
            final int rowPadding = plane.getRowStride() - pixelStride * ew;
            Bitmap bitmap = Bitmap.createBitmap(ew + rowPadding / pixelStride, eh,
                    Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            String path = "/sdcard/navy/myscreen"+count+".jpg";
            count++;
            if (bitmap != null) {
                File fileImage = null;
                FileOutputStream out = null;
                try {
                    fileImage = new File(path);
                    if (!fileImage.exists()) {
                        fileImage.createNewFile();
                    }
                    out = new FileOutputStream(fileImage);
                    if (out != null) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public boolean getRunningStatus() {
        return runningStatus;
    }

    public void onDestroy() {

    }

    @Override
    public int doActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PERMISSION_CODE) {
            runningStatus = false;
            return -1;
        }
        if (resultCode != Activity.RESULT_OK) {
            runningStatus = false;
            return -2;
        }
        mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
        // From Android 14 a projection refuses to capture until a callback is registered.
        mMediaProjection.registerCallback(new MediaProjection.Callback() {}, backgroudHandler);
        mVirtualDisplay = createVirtualDisplay();
        runningStatus = true;
        startAudioRecoder();
        return 0;
    }
    /**
     * Set by pauseScreenDisplay and cleared by stopScreen; frames are not sent while it is true.
     */
    private boolean pause = false ;
    /**
     * Has an empty body, so every showLog call does nothing.
     */
    public void showLog(String msg) {
    }

    private boolean startScreenSharing(String connectIP) {
        // Starts the rotation poller before any frame is sent, so Constants.rotate is filled in
        // early.
        screenOrientationThread();//此方法为了获取按照用户的手机横竖反转
        showLog("start connect ip : "+connectIP);
        // Zero sizes make the next frame open a new native session at the new address.
        jNIHeight = 0;
        jNIWidth = 0;
        SinkIP = connectIP;
        if (mVirtualDisplay == null) {
            bindImageReader();
            if (mSurface == null) {
                return false;
            }
            // Without a projection the permission dialog is shown, and the virtual display is
            // created later in doActivityResult.
            if (mMediaProjection == null) {
                mActivity.startActivityForResult(mProjectionManager.createScreenCaptureIntent(), PERMISSION_CODE);
                // Set before the user answers; doActivityResult clears it again if the request is
                // refused.
                runningStatus = true;
                startAudioRecoder();
                return true;
            }
        }
        runningStatus = true;
        startAudioRecoder();

        return true;
    }

    private void startAudioRecoder() {
        // Audio starts only when the flag is on, a handler exists and its headset state equals 4.
        if(isAudioRecordOpen&&audioDisplayHandler!=null&&audioDisplayHandler.getHeadsetState()==4) {
            audioDisplayHandler.start();
        }
    }

    private void stopScreenSharing(int isReConnect) {
        // The display and projection are released before the native handle is closed.
        stopScreen();
        closeJniUtil(isReConnect);

    }

    public void stopScreen() {
        // Does not close the ImageReader or the JNI handle; stopScreenSharing closes the handle.
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }

        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        runningStatus = false;
        pause = false;
    }

    /**
     * isReConnect is not used; this only clears runningStatus and calls stopScreen.
     */
    public void ReconnectJni(int isReConnect) {
        runningStatus = false;
        stopScreen();
    }

    private void closeJniUtil(int isReConnect) {
        if (jniUtil != null) {
            // The handle is closed only when it is not -1, then reset to -1 in every case.
            if (jniUtil.getHandle() != -1) {
                jniUtil.close(jniUtil.getHandle(), isReConnect);
            }
        }
        jniUtil.setHandle(-1, this);
    }

    private VirtualDisplay createVirtualDisplay() {
        // Mirrors the screen at ew by eh with the stored density into the ImageReader surface.
        return mMediaProjection.createVirtualDisplay("ScreenSharingDemo",
                ew, eh, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mSurface, null, backgroudHandler);
    }

    private void screenOrientationThread() {
        // A daemon thread so it does not keep the process alive; it writes Constants.rotate once
        // per second for sendMsg to read.
        if (screenOrientationThread == null) {
            screenOrientationThread = new Thread() {
                public void run() {
                    while (true) {
                        Constants.rotate = Common.getScreenOrientation(mActivity);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            };
            screenOrientationThread.setDaemon(true);
            screenOrientationThread.start();
        }
    }

    @Override
    public boolean start(String connectIP) throws RuntimeException {
        //sdk版本判断
        int version = Common.getSDKVersion();
        // MediaProjection needs API level 21; sendExceptionMsg stops sharing and broadcasts -12
        // before the exception is thrown.
        if (version < 21) {
            sendExceptionMsg(-12);
            throw new RuntimeException("Not supported version " + version);
        }
        return startScreenSharing(connectIP);
    }

    @Override
    public boolean stop(int isReConnect) {
        // Audio is stopped before the screen and native session are shut down.
        stopAudioRecord();
        stopScreenSharing(isReConnect);
        return true;
    }


    @Override
    public boolean startPlayVideo(String folderPath) throws FileNotFoundException {
        File file = new File(folderPath);
        // Single quotes are escaped so the path stays one shell word: a'b becomes 'a'\''b'.
        // Busybox httpd then serves the folder on port 1234, and true is returned without checking
        // the command's result.
        if (file.exists()) {
            // 路径加单引号，防止shell注入
            String quotedPath = "'" + folderPath.replace("'", "'\\''") + "'";
            String req = "/data/data/" + Constants.APP_PROCESS_NAME + "/busybox httpd -p 1234 -h " + quotedPath;
            ShellUtils.execCommand(req);
        } else {
            throw new FileNotFoundException("File [" + folderPath + "] is not found!");
        }
        return true;
    }

    public void sendExceptionMsg(long code) {
        // Code 4 is passed on as isReConnect 0 and every other code as 1, before the broadcast is
        // sent.
        if (code == 4) {
            stop(0);
        } else {
            stop(1);
        }
        Intent intent = new Intent(VIRTUALDISPLAY_BROCAST_MSG_EXCEPTION);
        intent.putExtra("exception", code + "");
        mActivity.sendBroadcast(intent);
    }

    public void pauseScreenDisplay(boolean isPause) {
        // The pause flag is set first so the frame thread stops sending; audio is only toggled
        // when audio display is on and the headset state equals 4.
        this.pause = isPause;
        if(isAudioRecordOpen) {
            if(audioDisplayHandler!=null&&isPause) {
                if(audioDisplayHandler.getHeadsetState()==4){
                    audioDisplayHandler.stop();
                }
            }else if(audioDisplayHandler!=null&&!isPause&&!audioDisplayHandler.isStart){
                if(audioDisplayHandler.getHeadsetState()==4){
                    audioDisplayHandler.start();
                }
            }
        }
    }

    private void stopAudioRecord() {
        // Stops audio when it is enabled or already running and the headset state equals 4.
        if(audioDisplayHandler!=null&&(isAudioRecordOpen||audioDisplayHandler.isStart)&&audioDisplayHandler.getHeadsetState()==4) {
            audioDisplayHandler.stop();
        }
    }

    @Override
    public void reconnectStopScreenCapture() {
    }

    /**
     * 开始投屏
     * @param ip 播放端ip地址
     */
    @Override
    public void begin(String ip) {
        // The boolean result of start is dropped, and its RuntimeException is passed on to the
        // caller.
        start(ip);
    }

    @Override
    public void quit(int type) {
        stop(type);
    }

    /**
     * 暂停投屏画面显示
     * @param ispause true or false
     */
    @Override
    public void pause(boolean ispause) {
        pauseScreenDisplay(ispause);
    }

    /**
     * 停止投屏
     */
    @Override
    public void quit() {
        // Same as quit(1).
        stop(1);
    }

    /**
     * 关闭音频投屏
     */
    @Override
    public void closeAudioDisplay() {
        // Only clears the flag; audio that is already running is not stopped here.
        isAudioRecordOpen = false;
        Log.i(TAG,"closeAudio");
    }

    /**
     * 开起音频投屏
     */
    @Override
    public void openAudioDisplay() {
        isAudioRecordOpen = true;
        // Registers the headset service again when a handler already exists; the recording itself
        // starts on the next start or resume.
        if(audioDisplayHandler!=null){
            audioDisplayHandler.registerHeadsetPlugService();
        }
        Log.i(TAG,"openAudio");
    }
    @Override
    public boolean run() {
        return runningStatus;
    }

}
