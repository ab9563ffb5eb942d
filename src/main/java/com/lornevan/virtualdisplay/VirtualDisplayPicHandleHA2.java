/*
 * Captures the screen through MediaProjection into a virtual display that renders into an
 * ImageReader. It converts each RGBA frame to YUV through JNI, encodes it with an AVC MediaCodec,
 * and passes every encoded buffer to jniUtil.sendMsg. start() checks the SDK level, gets a native
 * handle, creates the encoder and image reader, and asks for capture permission. doActivityResult
 * then creates the virtual display, and frames arrive on a background HandlerThread. Send or init
 * failures go through sendExceptionMsg, which stops capture, closes the native handle and
 * broadcasts the error code.
 */
package com.lornevan.virtualdisplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.lornevan.virtualdisplay.jni.JNIUtil;
import com.lornevan.virtualdisplay.jni.YUVConvertJNI;
import com.lornevan.virtualdisplay.util.CNative;
import com.lornevan.virtualdisplay.util.ShellUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class VirtualDisplayPicHandleHA2 implements DisplayPicHandle {

	private static final String TAG ="VirtualDisplayPicHandleHA2";
	/**
	 * Default sink address; start and startScreenSharing overwrite it, and start does so before
	 * initJni reads it.
	 */
	private String SinkIP = "192.168.43.1";
	private Activity mActivity;
	/**
	 * Action of the broadcast sent by sendExceptionMsg; the error code travels as a string extra
	 * named "exception".
	 */
	public  static final String VIRTUALDISPLAY_BROCAST_MSG_EXCEPTION = "virtualdisplay_brocast_msg_exception";

	private int mScreenDensity;
	private int mDisplayWidth;
	private int mDisplayHeight;

	/**
	 * Bound to the thread started in init; image callbacks and virtual display callbacks both run
	 * on it.
	 */
	private Handler backgroudHandler = null;

	/**
	 * Request code for the screen-capture intent; doActivityResult returns -1 for any other code.
	 */
	private static final int PERMISSION_CODE = 1;
	private MediaProjectionManager mProjectionManager;
	private MediaProjection mMediaProjection;
	private VirtualDisplay mVirtualDisplay;

	/**
	 * Shared counter: frames sent per logging interval in onFrame, reset by AvcEncoder, and the
	 * file-name suffix in saveBufferToFile.
	 */
	private int count = 0;
	/**
	 * Time of the last heartbeat, compared against 3000 ms in onImageAvailable.
	 */
	private long currentTime = System.currentTimeMillis();

	private JNIUtil jniUtil = JNIUtil.getInstance();

	ImageReader mImageReaderM = null;
	private Thread screenOrientationThread = null;
	/**
	 * Time of the last encoded frame, used to throttle encoding.
	 */
	long s2 = System.currentTimeMillis();

	/**
	 * outFrame holds one RGBA frame at 4 bytes per pixel, so 1280x720 gives 3,686,400 bytes;
	 * yuv420sp holds a full luma plane plus half as much chroma, 1280*1080 = 1,382,400 bytes.
	 */
	byte[] outFrame, yuv420sp;
	private int sourceWidth, sourceHeight;

	private Surface mSurface;
	private MediaCodec mediaCodec;
	/**
	 * Encoder bit rate of 4,194,304 bits per second, frame rate 60, key-frame interval 1 s; eW and
	 * eH set both the encode size and the virtual display size.
	 */
	private int kbr = 4*1024*1024;
	private int kfr = 60;
	private int kifi = 1;
	private boolean log = false;
	private int eW= 1280;
	private int eH=720;
	/**
	 * Time the per-second frame count was last logged in onFrame.
	 */
	long s1 = 0;
	BufferedOutputStream outputStream;
	private ByteBuffer outputBuffer;
	private int sendMsgReturn;

	private static VirtualDisplayPicHandleHA2 instance;
	
	/**
	 * Lazily creates a single instance; later calls ignore their activity argument and return the
	 * first instance.
	 */
	public static VirtualDisplayPicHandleHA2 getInstatnce(Activity activity) {
		if(null == instance) {
			instance = new VirtualDisplayPicHandleHA2(activity);
		}
		return instance;
	}

	/**
	 * Records the process name, copies busybox into the app's data directory and makes it
	 * executable for startPlayVideo's httpd; an IOException is only printed, so construction still
	 * continues into init.
	 */
	private VirtualDisplayPicHandleHA2(Activity activity) {
		mActivity = activity;
		Constants.APP_PROCESS_NAME = Common.getCurProcessName(activity);
		Log.i("Sigma-virtualdisplay", "Curren version : " + "1.0.0.409" + ", process name : "+ Constants.APP_PROCESS_NAME);
		try {
			CNative.copyFile("/data/data/" + Constants.APP_PROCESS_NAME, "busybox");
			Common.chmodFile(new File("/data/data/" + Constants.APP_PROCESS_NAME	+ "/busybox"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		init();
	}

	/**
	 * The real display size is kept in sourceWidth/sourceHeight for native init, while the virtual
	 * display and both frame buffers use the encode size eW x eH.
	 */
	public void initWidthHeight() {
		Display mDisplay = mActivity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		mDisplay.getMetrics(metrics);

		mScreenDensity = metrics.densityDpi;

		Point point = new Point();
		mDisplay.getSize(point);
		sourceWidth = point.x;
		sourceHeight = point.y;
		mDisplayWidth = this.eW;
		mDisplayHeight = this.eH;
		outFrame     = new byte[eW * eH * 4];
		yuv420sp     = new byte[eW * (eH * 3 / 2)];
	}

	/**
	 * The null check on mProjectionManager makes this run once, creating a single background
	 * thread per instance.
	 */
	private void init() {
		if (null == mProjectionManager) {
			initWidthHeight();
			HandlerThread local = new HandlerThread("LornevanSreenHandler");
			local.start();
			backgroudHandler = new Handler(local.getLooper());
			mProjectionManager = (MediaProjectionManager) mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		}
	}

	/**
	 * Reuses jniUtil's handle when it is not -1; otherwise calls jniUtil.init on port 20057 with
	 * the source and encode sizes, and turns any exception into -1. jniyuv is created here, so
	 * this must run before the first frame callback.
	 */
	private long initJni(int widthM, int heightM) {
		showLog("1 initJni  handle : " );
		jniyuv = new YUVConvertJNI();
		long handle = -1;
		if(jniUtil.getHandle() != -1) {
			jniUtil.setHA2Handle(jniUtil.getHandle(), this);
			handle = jniUtil.getHandle();
		} else {
			try {
				handle = jniUtil.init(SinkIP, 20057, sourceWidth,sourceHeight, widthM, heightM,2,20);
				jniUtil.setHA2Handle(handle, VirtualDisplayPicHandleHA2.this);

				showLog("initJni  handle : " + handle);
			} catch (Exception e) {
				e.printStackTrace();
				handle = -1;
			}
		}
		return handle;
	}

	/**
	 * Closes any previous reader and creates one that can hold up to 5 RGBA_8888 images at the
	 * encode size. Its surface is what createVirtualDisplay renders into, so this must run before
	 * doActivityResult.
	 */
	public void bindImageReader() {
		if (mImageReaderM != null) {
			mImageReaderM.close();
			mImageReaderM = null;
		}
		mImageReaderM = ImageReader.newInstance(mDisplayWidth, mDisplayHeight, PixelFormat.RGBA_8888, 5);
		mSurface = mImageReaderM.getSurface();

		VirtualDisplayPicHandleHA2.ImageAvailableListener listener = new VirtualDisplayPicHandleHA2.ImageAvailableListener();
		mImageReaderM.setOnImageAvailableListener(listener, backgroudHandler);
	}

	public void onDestroy() {
	}

	/**
	 * Returns -2 when the user declines, 0 once the projection and virtual display exist, and -1
	 * for a foreign request code.
	 */
	public int doActivityResult(int requestCode, int resultCode, Intent data) {
		int ret = -1;
		if (requestCode == PERMISSION_CODE) {
			if (resultCode != Activity.RESULT_OK) {
				ret = -2;
			} else {
				mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
				mVirtualDisplay = createVirtualDisplay();
				ret = 0;
			}
		}
		return ret;
	}

	private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
		private final Object mImageSyncObject = new Object();

		@Override
		public void onImageAvailable(ImageReader reader) {

			synchronized (mImageSyncObject) {
				// acquireLatestImage discards older queued images and may return null; the
				// heartbeat check still runs in that case.
				Image image = reader.acquireLatestImage();

				// Send a heartbeat to the sink every 3 seconds
				if ((System.currentTimeMillis() - currentTime) >= 3 * 1000) {
					currentTime = System.currentTimeMillis();
					// A heartbeat goes out only for a handle other than 0 and -1;
					// Constants.SyncObject keeps it from interleaving with sendMsg in onFrame.
					if(jniUtil.getHandle() != 0 && jniUtil.getHandle() != -1) {
						synchronized (Constants.SyncObject) {
						    jniUtil.heartbeat(jniUtil.getHandle());
						}
					}
				}

				if (image != null) {
					Image.Plane[] planes = image.getPlanes();
					ByteBuffer buffer = planes[0].getBuffer();
					buffer.get(outFrame);

					// Encode at most one frame every 30 ms
					long current =  System.currentTimeMillis();
					// With frames every 16 ms, the frame at 32 ms passes the 30 ms test but the
					// one at 16 ms does not, so roughly every second frame is encoded.
					if((current - s2) > 30) {
						yuv420sp = jniyuv.ARGB_to_YUV420P_neon_two(yuv420sp, outFrame, eW, eH);
						onFrame(yuv420sp, 0, yuv420sp.length);
						s2 = System.currentTimeMillis();

					}

					// Closing returns the image to the reader's pool of 5; without it, acquisition
					// stops once all 5 are held.
					image.close();
				}
			}
		}

		@SuppressLint("SdCardPath")
		private void saveBufferToFile(Image.Plane plane, ByteBuffer buffer) {
			int pixelStride = plane.getPixelStride();
			int rowStride = plane.getRowStride();
			int rowPadding = rowStride - pixelStride * mDisplayWidth;

			Bitmap bitmap = Bitmap.createBitmap(mDisplayWidth + rowPadding/ pixelStride, mDisplayHeight, Bitmap.Config.ARGB_8888);
			bitmap.copyPixelsFromBuffer(buffer);

			String path = "/sdcard/navy/" + "myscreen" + count++ + ".jpg";

			FileOutputStream fos = null;
			if (bitmap != null) {
				try {
					File fileImage = new File(path);
					if (!fileImage.exists()) {
						fileImage.createNewFile();
					}

					fos = new FileOutputStream(fileImage);
					if (fos != null) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush();
						fos.close();
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void showLog(String content) {
	}

	/**
	 * Returns false only when the reader produced no surface. The permission request goes out only
	 * when neither a virtual display nor a projection exists yet.
	 */
	private boolean startScreenSharing(String connectIp) {
		boolean isScreening = true;

		screenOrientationThread();

		// Color format 21 is tried first; AvcEncoder falls back to 19 if creating the codec throws
		// IOException.
		AvcEncoder(eW, eH, 21);

		showLog("start connect ip : " + connectIp );
		SinkIP = connectIp;
		if (mVirtualDisplay == null) {
			bindImageReader();
			if(null == mSurface) {
				isScreening = false;
			} else if (mMediaProjection == null) {
				mActivity.startActivityForResult(
						mProjectionManager.createScreenCaptureIntent(),PERMISSION_CODE);
			}
		}
		return isScreening;
	}

	/**
	 * Capture is released before the native handle is closed.
	 */
	private void stopScreenSharing(int command) {
		stopScreen();
		closeJniUtil(command);
	}

	public void stopScreen() {
		if (mVirtualDisplay != null) {
			mVirtualDisplay.release();
			mVirtualDisplay = null;
		}
		if (mMediaProjection != null) {
			mMediaProjection.stop();
			mMediaProjection = null;
		}
	}

	private void closeJniUtil(int command) {
		// The native close runs only for a real handle, but the handle stored with this instance
		// is reset to -1 either way.
		if(jniUtil != null && jniUtil.getHandle() != -1) {
			jniUtil.close(jniUtil.getHandle(),command);
		} 
		jniUtil.setHA2Handle(-1, this);
	}

	/**
	 * Mirrors the display into mSurface at the encode size and density, with callbacks on the
	 * background handler.
	 */
	private VirtualDisplay createVirtualDisplay() {
		return mMediaProjection.createVirtualDisplay("ScreenSharingDemo", mDisplayWidth, mDisplayHeight, mScreenDensity,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,mSurface, null, backgroudHandler);

	}

	/**
	 * Starts a single daemon thread that stores the orientation in Constants.rotate once a second;
	 * interrupts are swallowed, so it loops until the process ends.
	 */
	private void screenOrientationThread() {

		if (screenOrientationThread == null) {
			screenOrientationThread = new Thread() {

				@Override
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
		int SDKVersion = Common.getSDKVersion();
		if (SDKVersion < 21) {
			sendExceptionMsg(-12);
			throw new RuntimeException("Not supported version " + SDKVersion);
		}
		SinkIP = connectIP;
		long errCode = initJni(eW, eH);
		// Both 0 and -1 count as failures; sendExceptionMsg then stops with command 1 and
		// broadcasts the code.
		if(errCode == 0 || errCode == -1) {
			sendExceptionMsg(errCode);
			return false;
		}
		jniUtil.setHA2Handle(errCode, this);
		// Reopens video_encoded.h264 in external storage, closing any earlier stream first; an
		// error is only printed.
		createH264File();
		return startScreenSharing(connectIP);
	}

	@Override
	public boolean stop(int command) {
		stopScreenSharing(command);
		return true;
	}
	
	@Override
	public boolean startPlayVideo(String path) throws FileNotFoundException{
		boolean result = true;
		File file = new File(path);
		if (!file.exists()) {
			throw new FileNotFoundException("File [" + path + "] is not found!");
		}

		// Quote the path so the shell treats it as a single argument
		String quotedPath = "'" + path.replace("'", "'\\''") + "'";
		ShellUtils.execCommand("/data/data/" + Constants.APP_PROCESS_NAME + "/busybox httpd -p 1234 -h " + quotedPath);


		return result;
	}

	/**
	 * Code 4 stops with command 0 and any other code stops with command 1; the broadcast is sent
	 * after stopping.
	 */
	public void sendExceptionMsg(long errCode) {
		if(errCode == 4) {
			stop(0);
		} else {
			stop(1);
		}
		Intent intent = new Intent(VirtualDisplayPicHandleHA2.VIRTUALDISPLAY_BROCAST_MSG_EXCEPTION);
		intent.putExtra("exception", errCode+"" );
		mActivity.sendBroadcast(intent);
	}

	/**
	 * The new size takes effect for the next jniUtil.init, AvcEncoder and bindImageReader, so this
	 * should come before start; both frame buffers are reallocated to match.
	 */
	public void setEncoderConfig(int kbr, int kfr, int kifi, boolean log, int encodeW, int encodeH) {
		this.kbr = kbr;
		this.kfr = kfr;
		this.kifi = kifi;
		this.log = log;
		this.eW = encodeW;
		this.eH = encodeH;
		mDisplayWidth = this.eW;
		mDisplayHeight = this.eH;
		outFrame     = new byte[eW * eH * 4];
		yuv420sp     = new byte[eW * (eH * 3 / 2)];
	}

	/**
	 * Stops and releases any previous codec first. On IOException it retries once with format 19
	 * unless 19 was the format that failed; other exceptions propagate.
	 */
	public void AvcEncoder(int w ,int h, int widthYuvColorFormat) {

		try {
			count = 0;
			if (mediaCodec != null) {
				mediaCodec.stop();
				mediaCodec.release();
				mediaCodec = null;
			}
			mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);

			MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,  w, h);
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, kbr);
			mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, kfr);
			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, widthYuvColorFormat);
			//Key frame interval, in seconds
			mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, kifi);

			mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mediaCodec.start();

			Log.e(TAG,  "*****init encoder :" + kbr +"--"+ kfr+"---"+ kifi + "--w*h" + w+"*"+h);

		} catch (IOException e) {
			e.printStackTrace();
			if (widthYuvColorFormat != 19) {
				AvcEncoder(w, h, 19);
			}
		}

	}

	/**
	 * Queues the frame with a zero timeout and a microsecond timestamp, dropping it if no input
	 * buffer is free, then drains every ready output buffer. A negative index ends the drain.
	 */
	public void onFrame(byte[] input,int offset,int length) {
		ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
		ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
		int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
		if (inputBufferIndex >= 0) {
			ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
			inputBuffer.clear();
			inputBuffer.put(input,offset,length);
			mediaCodec.queueInputBuffer(inputBufferIndex, 0, length, System.nanoTime() / 1000, 0);
		}
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo,0);
		while (outputBufferIndex >= 0) {
			outputBuffer = outputBuffers[outputBufferIndex];
			// Logs the frames sent in the last second only when logging is enabled, then resets
			// the count.
			if((System.currentTimeMillis()-s1)>1000 & log){
				s1 = System.currentTimeMillis();
				Log.d(TAG, "count++ is :" + count);
				count = 0;
			}
			synchronized (Constants.SyncObject) {
				sendMsgReturn = jniUtil.sendMsg(jniUtil.getHandle(), outputBuffer,bufferInfo.size,0,VirtualDisplayPicType.TYPE_ENCODER_H1,4,eW,eH);
			}
			count++;
			// A -1 from sendMsg is reported as -10; any nonzero result stops capture, yet the
			// drain loop keeps going.
			if(sendMsgReturn != 0) {
				if(sendMsgReturn == -1) {
					sendMsgReturn = -10;
				}
				sendExceptionMsg(sendMsgReturn);
			}

			mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
			outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
		}
	}

	public void createH264File() {

		File f = new File( Environment.getExternalStorageDirectory(),
				"video_encoded.h264");
		try {
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			outputStream = new BufferedOutputStream(new FileOutputStream(f));
			Log.i("AvcEncoder", "outputStream initialized");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	YUVConvertJNI jniyuv = null;

	/**
	 * Uses integer BT.601 studio-range coefficients on B,G,R,A input bytes. White (255,255,255)
	 * gives Y = (56228>>8)+16 = 235 and U = V = 128.
	 */
	private static byte[] encodeYUV420SP(byte[] yuv420sp, byte[] argb, int width, int height) {

		final int frameSize = width * height;

		int Y, U, V, R, G, B;

		int yIndex = 0;
		int uvIndex = frameSize;

		int index = 0;
		for (int j = 0; j < height; j++)
			for (int i = 0; i < width; i++) {

				R = argb[index + 2] & 0xff;
				G = argb[index + 1] & 0xff;
				B = argb[index + 0] & 0xff;
				index+=4;

				Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
				U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
				V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

				Y = Math.max(0, Math.min(Y, 255));
				U = Math.max(0, Math.min(U, 255));
				V = Math.max(0, Math.min(V, 255));

				yuv420sp[yIndex++] = (byte) Y;

				// Chroma comes from the top-left pixel of each 2x2 block, interleaved V then U.
				// For 1280x720 that is 460,800 bytes after 921,600 luma bytes, which fills
				// yuv420sp exactly.
				if (j % 2 == 0 && i % 2 ==0) {
					yuv420sp[uvIndex++] = (byte) V;
					yuv420sp[uvIndex++] = (byte) U;
				}

			}


		return yuv420sp;
	}
}
