package app.projection.control;

import android.annotation.SuppressLint;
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
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import app.common.device.DeviceInfo;
import app.netutil.DataUtil;
import com.lornevan.source.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ProjectionJpg {

    public Handler messageHandler;//消息处理Handler

    public class VideoFrameHeader {

        public byte rotation;
        public byte suspend;
        public byte frameType = 4;//固定为4
        public byte quality;
        public int screenWidth;//屏幕宽度
        public int screenHeight;//屏幕高度
        public int videoWidth;//视频宽度
        public int videoHeight;//视频高度

        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("rotation ").append(rotation);
            builder.append(", suspend ").append(suspend);
            builder.append(", quality ").append(quality);
            builder.append(", screenWidth ").append(screenWidth);
            builder.append(", screenHeight ").append(screenHeight);
            builder.append(", videoWidth ").append(videoWidth);
            builder.append(", videoHeight ").append(videoHeight);
            return builder.toString();
        }
    }

    /**
     * exitFlag true means the thread has finished or was told to stop; bindImageReader starts a
     * new one when it sees this.
     */
    public class SendThread extends Thread {

        public boolean exitFlag = false;

        public SendThread(String name) {
            super();
            setName(name);
            setDaemon(true);
        }

        public void run() {
            Log.i("ProjectionJPG", "Begin to send Projection-JPG data to client.");
            exitFlag = true;
            Log.w("ProjectionJPG", "Thread of Send Projection-JPG data exit!");
        }
    }

    private static final String LOG_TAG = "ProjectionJPG";
    private static final int HEADER_SIZE = 52;//数据报头长度
    private static final int MAX_BYTE = 8000000;
    public static ProjectionJpg instance = null;//单实例对象
    public int captureWidth = 720, captureHeight = 1280;//捕获图像的宽和高
    public int screenWidth, screenHeight;//屏幕的宽和高,
    public int screenDensity;
    public ImageReader imageReader = null;
    public Surface surface;
    public MediaProjectionManager projectionManager;
    /**
     * Also written as a byte into the header; 0-100 fits.
     */
    public int imageQuality = 80;//捕获图像的质量,0-100
    public ProjectionControlServer rotationHelper;//屏幕旋转的帮助类
    public Bitmap bitmapConvert;
    public boolean capturePaused = false;
    /**
     * 1 while the reader may deliver frames, 0 after release. It is also the monitor that
     * serialises release against frame handling.
     */
    public final byte[] readerLock = new byte[]{(byte) (0x01)};//im资源线程同步锁， 1 图像资源可用，0 图像资源不可用
    public MainApplication application;//全局application
    public MediaProjection projection;
    public VirtualDisplay virtualDisplay;//虚拟显示设备
    public byte[] headerBuffer = new byte[HEADER_SIZE];//数据报头
    public HandlerThread handlerThread;//背景图像的处理线程
    public Handler imageHandler;//背景图像的处理Handler
    /**
     * 8,000,000 bytes held for the lifetime of the singleton.
     */
    public byte[] frameBuffer = new byte[MAX_BYTE];//帧图像缓冲区
    public VideoFrameHeader frameHeader;//视频帧帧头
    public byte[] stateLock = new byte[]{(byte) 0};//app状态同步锁，
    public byte[] reserveLock = new byte[]{(byte) 0};
    public ByteArrayOutputStream jpegStream;
    public ByteArrayOutputStream sendStream;
    public int frameCount = 0;
    public boolean pendingRestart = false; // 重启标志, 为true时在创建虚拟显示后发送属性修改完成消息

    /**
     * 消息标志
     */
    public static final int HANDLE_FLAG_SCREEN_ROTATE = 1;
    public static final int HANDLE_FLAG_CHANGE_ATTRIBUTE = 2;
    public static final int HANDLE_FLAG_SCREEN_RESUME = 4;
    public static final int HANDLE_FLAG_SCREEN_SUSPEND = 5;
    public static final int HANDLE_FLAG_CHANGE_ATTRIBUTE_COMPLETE = 6;

    public SendThread sendMsgThread;//发送线程
    /**
     * Passed to getMediaProjection together with resultData; 0 means no usable result is stored.
     */
    public int resultCode;
    public Intent resultData;

    public ProjectionJpg(MainApplication application) {
        this.application = application;
        screenDensity = DeviceInfo.getScreenDensity(application);
        screenWidth = DeviceInfo.getScreenWidth(this.application);
        screenHeight = DeviceInfo.getScreenHeight(this.application);
        frameHeader = new VideoFrameHeader();

        messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.i(LOG_TAG, "handler message what " + msg.what + ".");
                switch (msg.what) {
                    case HANDLE_FLAG_SCREEN_ROTATE:
                        Log.i(LOG_TAG, "handleMessage HANDLE_FLAG_SCREEN_ROTATE.");
                        if (capturePaused) {
                            Log.w(LOG_TAG, "handleMessage HANDLE_FLAG_SCREEN_ROTATE capturePause value: " + capturePaused);
                            return;
                        }
                        if (projection == null) {
                            Log.w(LOG_TAG, "handleMessage HANDLE_FLAG_SCREEN_ROTATE projectionJPG is null.");
                            return;
                        }
                        // Orientation changes the capture size, so the reader and virtual display
                        // are rebuilt. This is skipped while paused, because resume reads the
                        // current rotation when it rebuilds.
                        release();
                        startScreenCapture();
                        Log.i(LOG_TAG, "restart projection complete.");
                        break;
                    case HANDLE_FLAG_CHANGE_ATTRIBUTE:
                        Log.i(LOG_TAG, "handleMessage HANDLE_FLAG_CHANGE_ATTRIBUTE");
                        release();
                        startScreenCapture();
                        Log.i(LOG_TAG, "restart projection complete.");
                        break;
                    case HANDLE_FLAG_SCREEN_RESUME:
                        Log.i(LOG_TAG, "handleMessage HANDLE_FLAG_SCREEN_RESUME");
                        // No release here: suspend has already released the reader and display.
                        startScreenCapture();
                        break;
                    case HANDLE_FLAG_CHANGE_ATTRIBUTE_COMPLETE:
                        Log.i(LOG_TAG, "handleMessage HANDLE_FLAG_CHANGE_ATTRIBUTE_COMPLETE");
                        break;
                    case HANDLE_FLAG_SCREEN_SUSPEND:
                        Log.i(LOG_TAG, "pause projection-jpg capture.");
                        capturePaused = true;
                        // The suspend header (byte 4 = 1) is built before resources are freed.
                        // This call can block the main looper for up to 2 seconds.
                        sendResuAndSuspData("pause event", 1, true);
                        release();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Only the first caller's application is kept; later arguments are ignored.
     */
    public static synchronized ProjectionJpg getInstance(MainApplication application) {
        if (instance == null) {
            instance = new ProjectionJpg(application);
        }
        return instance;
    }

    /**
     * @return 是否已释放
     */
    public boolean isReleased() {
        Log.i(LOG_TAG, "isReleased: mImageReaderM " + imageReader + ", projection " + projection);
        // Reports only on the reader; projection stays non-null after release.
        return imageReader == null;
    }

    /**
     * 释放资源,并等待100毫秒
     */
    @SuppressLint("NewApi")
    public void releaseAndWait(boolean waitResourceRelease) {
        Log.i(LOG_TAG, "release resource, wait " + waitResourceRelease + ".");
        release();
        if (waitResourceRelease) {
            try {
                Log.i(LOG_TAG, "wait 100 millisecond to image resource release.");
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        Log.i(LOG_TAG, "release resource, wait " + waitResourceRelease + ". completed.");
    }

    /**
     * 释放截屏接口的所有资源
     */
    public final void release() {
        synchronized (readerLock) {
            Log.i(LOG_TAG, "release: lock ImageReader.");
            if (handlerThread != null) {
                handlerThread.quit();
                handlerThread = null;
            }
            // Cleared before the reader is closed and under the same lock as the listener, so a
            // callback already queued on imageHandler sees 0 and returns without acquiring from a
            // closed reader.
            readerLock[0] = 0x00;
            try {
                if (imageReader != null) {
                    imageReader.close();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "release ", e);
            } finally {
                imageReader = null;
            }
            try {
                if (surface != null) {
                    surface.release();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "release mSurface:", e);
            }
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            virtualDisplay = null;
            if (sendMsgThread != null) {
                Log.i(LOG_TAG, "release resource: sendMsgThread[" + sendMsgThread + "].");
                SendThread thread = sendMsgThread;
                Log.i(LOG_TAG, "SendMsgThread exit().");
                thread.exitFlag = true;
                thread.interrupt();
                sendMsgThread = null;
            }

            if (jpegStream != null) {
                try {
                    Log.i(LOG_TAG, "release resource: byteArrayOutputStream.");
                    jpegStream.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "close byteArrayOutputStreamForSend:", e);
                }
            }
            if (sendStream != null) {
                try {
                    Log.i(LOG_TAG, "release resource: byteArrayOutputStreamForSend.");
                    sendStream.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "close byteArrayOutputStreamForSend:", e);
                }
            }
            if (bitmapConvert != null) {
                Log.i(LOG_TAG, "release resource: bitmapConvert[" + bitmapConvert + "].");
                bitmapConvert.recycle();
            }
            bitmapConvert = null;
            jpegStream = null;
            sendStream = null;
        }
    }

    @SuppressLint({"NewApi", "WrongConstant"})
    public final void bindImageReader(int imgWidth, int imgHeight) {
        Log.i(LOG_TAG, "bindImageReader width*height: " + imgWidth + "*" + imgHeight + ", sendMsgThread " + sendMsgThread);
        // 如果发送线程未开启，将其开启
        if (sendMsgThread == null || !sendMsgThread.isAlive() || sendMsgThread.exitFlag) {
            Log.i(LOG_TAG, "start thread of sendMsgThread.");
            sendMsgThread = new SendThread("send Projection-JPG");
            sendMsgThread.setDaemon(true);
            sendMsgThread.start();
        }
        Log.i(LOG_TAG, "mImageReaderM[0]=" + readerLock[0] + ".");
        // Reopens the gate that release closed, so the new listener accepts frames.
        if (readerLock[0] == 0x00) {
            readerLock[0] = 0x01;
        }
        // At most 5 images may be acquired and not yet closed at once; each acquired image must be
        // closed for the reader to keep delivering frames.
        imageReader = ImageReader.newInstance(imgWidth, imgHeight, PixelFormat.RGBA_8888, 5);
        surface = imageReader.getSurface();
        frameHeader.frameType = 4;//固定为4
        // Surface.ROTATION_* values 0-3 fit in the byte.
        frameHeader.rotation = (byte) rotationHelper.getScreenRotation(application.getApplicationContext());
        frameHeader.videoWidth = imgWidth;
        frameHeader.videoHeight = imgHeight;
        frameHeader.quality = (byte) imageQuality;
        frameHeader.screenWidth = screenWidth;
        frameHeader.screenHeight = screenHeight;
        frameCount = 0;

        // Recycled here so the listener creates a new bitmap matching the new reader size on the
        // next frame.
        if (bitmapConvert != null) {
            bitmapConvert.recycle();
        }
        if (jpegStream == null) {
            jpegStream = new ByteArrayOutputStream();
        } else {
            jpegStream.reset();
        }
        if (sendStream == null) {
            sendStream = new ByteArrayOutputStream();
        } else {
            sendStream.reset();
        }

        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                // Checked before the lock, so frames arriving while paused are not acquired.
                if (capturePaused) {//如果目前是暂停工作
                    return;
                }
                // 如果绑定时已经关闭了,不再处理后续图像
                synchronized (readerLock) {
                    if (readerLock[0] == 0x00) {
                        Log.w(LOG_TAG, "lockImageReader is closed!");
                        return;
                    }
                    Image image = imageReader.acquireNextImage();//获取下一帧图像
                    if (image != null) {
                        int width = image.getWidth();
                        int height = image.getHeight();

                        // 耗时测试
                        long begin = 0;
                        // Timing is logged only for the first 5 frames after each bind, since
                        // bindImageReader resets frameCount.
                        if (frameCount < 5) {
                            begin = System.currentTimeMillis();
                            ++frameCount;
                        }

                        // 将图像数据转换为Bitmap
                        Image.Plane[] planes = image.getPlanes();
                        ByteBuffer buffer = planes[0].getBuffer();
                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        // The reader pads rows, so the row stride can exceed width*pixelStride.
                        // For example, width 720, pixelStride 4 and rowStride 2944 give rowPadding
                        // 64 bytes, and the bitmap below becomes 736 pixels wide.
                        int rowPadding = rowStride - pixelStride * width;
                        if (jpegStream != null) {
                            jpegStream.reset();
                            if (bitmapConvert == null || bitmapConvert.isRecycled()) {
                                // 按行跨度计算Bitmap宽度
                                bitmapConvert = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                            }
                            bitmapConvert.copyPixelsFromBuffer(buffer);
                            bitmapConvert.compress(Bitmap.CompressFormat.JPEG, imageQuality, jpegStream);//将内容写入到字节流中
                            // begin is non-zero only for those first frames.
                            if (begin != 0 && frameHeader != null) {
                                Log.i(LOG_TAG, "bitmap compress time " + (System.currentTimeMillis() - begin) + ". imgQuality " + imageQuality + ", bitmapConvert width*Height " + bitmapConvert.getWidth() + "*" + bitmapConvert.getHeight() + ", videoframeheader.width*videoframeheader.height" + frameHeader.videoWidth + "*" + frameHeader.videoHeight + ".");
                            }

                            //发送给client
                            if (sendStream != null && jpegStream != null && sendStream.size() == 0) {
                                try {
                                    // 将ByteArrayOutputStream 中的数据复制到发送流
                                    sendStream.write(jpegStream.toByteArray());

                                    // 唤醒发送线程
                                    synchronized (notifyLock) {
                                        notifyLock.notifyAll();
                                    }
                                } catch (IOException e) {
                                    Log.e(LOG_TAG, "byteArrayOutputStreamForSend write:", e);
                                }
                            } else {//发送流阻塞或已释放
                                if (sendStream != null && jpegStream != null) {
                                    Log.e(LOG_TAG, "socket stream block " + sendStream.size() + "!");
                                } else {
                                    Log.e(LOG_TAG, "Cannot send jpg data: byteArrayOutputStreamForSend " + sendStream + ", byteArrayOutputStream  " + jpegStream);
                                }
                                // 唤醒发送线程
                                synchronized (notifyLock) {
                                    notifyLock.notifyAll();
                                }
                            }
                        } else {
                            Log.w(LOG_TAG, "Cannot send jpg data: byteArrayOutputStream  " + jpegStream);
                            return;
                        }

                        // Closing returns the image to the reader's pool of 5.
                        try {
                            image.close();
                            buffer.clear();
                        } catch (Exception ex) {
                            Log.e(LOG_TAG, "clear tmp object:", ex);
                        }
                    }
                }
            }
        }, imageHandler);
        Log.i(LOG_TAG, "bindImageReader: width*height " + imgWidth + "*" + imgHeight + ", completed.");
    }

    /**
     * Monitor the listener notifies after staging a frame, and also when it has to drop one.
     */
    public final byte[] notifyLock = new byte[]{(byte) 0x01};//等待与唤醒发送线程的锁

    @SuppressLint("UseValueOf")
    public void sendResuAndSuspData(String type, int suspState, boolean useThread) {
        Log.i(LOG_TAG, "sendResuAndSuspData: type " + type + ", suspend " + suspState + ", useThread " + useThread + ".");
        // Header layout: byte 0 = 7, 1 = 0, 4 = suspend, 5 = frame type, 8 = quality, 10 = 3, 11 =
        // rotation. Ints go at offsets 20, 24, 28 and 32 (screen and video sizes), 40 (value 32)
        // and 44 (value 0). Bytes 48-51 are never written.
        headerBuffer[0] = new Integer(7).byteValue();
        headerBuffer[1] = new Integer(0).byteValue();
        headerBuffer[5] = frameHeader.frameType;
        headerBuffer[8] = frameHeader.quality;
        System.arraycopy(DataUtil.intToBytes(frameHeader.screenWidth), 0, headerBuffer, 4 * 5, 4);
        System.arraycopy(DataUtil.intToBytes(frameHeader.screenHeight), 0, headerBuffer, 4 * 6, 4);
        System.arraycopy(DataUtil.intToBytes(frameHeader.videoWidth), 0, headerBuffer, 4 * 7, 4);
        System.arraycopy(DataUtil.intToBytes(frameHeader.videoHeight), 0, headerBuffer, 4 * 8, 4);
        System.arraycopy(DataUtil.intToBytes(32), 0, headerBuffer, 4 * 10, 4);
        headerBuffer[10] = 0x03;
        headerBuffer[11] = frameHeader.rotation;

        // This copy runs before byte 4 and bytes 44-47 are set below, so frameBuffer keeps the
        // values those positions held from the previous call.
        System.arraycopy(headerBuffer, 0, frameBuffer, 0, HEADER_SIZE);//拷贝帧头

        headerBuffer[4] = frameHeader.suspend = (byte) suspState;

        System.arraycopy(DataUtil.intToBytes(0), 0, headerBuffer, 11 * 4, 4);

        if (useThread) {
            //在单独的线程中执行,最多等待2秒
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                }
            });

            thread.setDaemon(true);
            thread.start();

            try {
                Log.i(LOG_TAG, "wait at most 2 second for thread die.");
                // The caller blocks for at most 2 seconds; when called from messageHandler, that
                // is the main thread.
                thread.join(2000);
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "Thread join:", e);
            }
        }
        Log.i(LOG_TAG, "sendResuAndSuspData completed. " + frameHeader.toString());
    }

    /**
     * 设置虚拟显示设备参数
     *
     * @param imageWidth  图像宽度
     * @param imageHeight 图像高度
     */
    @SuppressLint("NewApi")
    public void setVirtualDisplayParams(int imageWidth, int imageHeight) {
        Log.i(LOG_TAG, "set virtual display parameters: projection " + projection + ", mSurface " + surface + ", width " + imageWidth + ", height " + imageHeight + ", screenDensity " + screenDensity + ", imgQuality " + imageQuality + ".");
        if (projection == null) {
            Log.e(LOG_TAG, "can't init virtual display, the projection is null!");
        } else {
            // AUTO_MIRROR makes the virtual display show the default display's content, rendered
            // into surface.
            virtualDisplay = projection.createVirtualDisplay("jpg-screen-mirror", imageWidth, imageHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, new VirtualDisplay.Callback() {
                @Override
                public void onResumed() {
                    super.onResumed();
                    Log.i(LOG_TAG, "method 'createVirtualDisplay' call back.");
                }
            }, imageHandler);
            // 如果在等待重启, 延迟发送属性修改完成消息
            if (pendingRestart) {
                pendingRestart = false;
                Message msg = new Message();
                msg.what = ProjectionJpg.HANDLE_FLAG_CHANGE_ATTRIBUTE_COMPLETE;
                msg.arg1 = 1;
                messageHandler.sendMessageDelayed(msg, 200);
            }
        }
    }

    /**
     * 开启屏幕捕获
     */
    @SuppressLint("NewApi")
    public void startScreenCapture() {
        synchronized (stateLock) {//保证与其它线程同步
            // Needs either a live projection or a stored permission result. A resultCode of 0 is
            // Activity.RESULT_CANCELED and counts as no permission.
            if (projection != null || (resultCode != 0 && resultData != null)) {
                { // 创建投影
                    capturePaused = false;
                    if (projectionManager == null) {
                        projectionManager = (MediaProjectionManager) application.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    }
                    if (projection == null) {
                        Log.i(LOG_TAG, "create projection.");
                        projection = projectionManager.getMediaProjection(resultCode, resultData);
                    }
                }
                // Quit any earlier looper so its queued callbacks do not run against the new
                // reader.
                if (handlerThread != null) {
                    handlerThread.quit();
                    handlerThread = null;
                }
                // Each start builds a new looper thread; the reader listener and the display
                // callback both run on it, off the main thread.
                handlerThread = new HandlerThread("SreenHandler", Thread.NORM_PRIORITY + 5);
                handlerThread.start();
                imageHandler = new Handler(handlerThread.getLooper());

                int rotation = rotationHelper.getScreenRotation(application.getApplicationContext());
                int imageWidth = captureWidth;
                int imageHeight = captureHeight;
                // ROTATION_90 and ROTATION_270 are landscape, so width and height swap; 720x1280
                // becomes 1280x720.
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                    int template = imageWidth;
                    imageWidth = imageHeight;
                    imageHeight = template;
                }
                Log.i(LOG_TAG, "create capture image size: " + imageWidth + "*" + imageHeight + ", rotation " + rotation + ".");
                // The reader must exist first, because its surface is handed to
                // createVirtualDisplay in the next call.
                bindImageReader(imageWidth, imageHeight);
                setVirtualDisplayParams(imageWidth, imageHeight);
                sendResuAndSuspData("startScreenCapture", 0, true);

            } else {
                Log.e(LOG_TAG, "Can not be start projection screen capture!");
                //无法开启时强制释放一次
                releaseAndWait(true);
            }
        }
    }
}
