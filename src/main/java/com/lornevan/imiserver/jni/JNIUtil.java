/*
 * Process-wide bridge between the Java UI and two native libraries: it declares the native video
 * and messaging calls, keeps the native handle, and relays media-status and stream-error callbacks
 * to whichever SourceMainActivity and VideosPlayFragment have been registered. Callers obtain the
 * single instance through getInstance and register the screens before the callbacks are expected
 * to reach them.
 */
package com.lornevan.imiserver.jni;

import android.util.Log;

import com.lornevan.source.activity.SourceMainActivity;
import com.lornevan.source.activity.VideosPlayFragment;

public class JNIUtil {
	private final static String TAG = "=== JNIUtil ===";
	private static JNIUtil INSTANCE = null;

	private SourceMainActivity sourceMainActivity;
	private VideosPlayFragment videosPlayActivity;
	static {
		try {
			System.loadLibrary("imi_jni");
			System.loadLibrary("video_jni");
			Log.e(TAG, "Load JNIAaceld native library success.");
		} catch (Throwable e) {
			Log.e(TAG, "Load JNIAaceld native library failed.", e);
		}
	}

	public SourceMainActivity getSourceMainActivity() {
        return this.sourceMainActivity;
    }

	public void setSourceMainActivity(SourceMainActivity sourceMainActivity) {
		this.sourceMainActivity = sourceMainActivity;
	}

	public void setVideosPlayActivity(VideosPlayFragment videosPlayActivity) {
		this.videosPlayActivity = videosPlayActivity;
	}
	
	/**
	 * Created on the first call and reused afterwards.
	 */
	public static JNIUtil getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new JNIUtil();
		}
		return INSTANCE;
	}

	/**
	 * Only logs the type; nothing is forwarded.
	 */
	public void jniCallBack(int type) {
		Log.i("JNIUtil", "====jniCallBack:" + type);

	}

	/**
	 * Stays -1 until setHandle stores a value.
	 */
	private long handle = -1;

	public long getHandle() {
		return handle;
	}
	public void setHandle(long inHandle) {
		handle = inHandle;
	}
	
    // 播放视频的jni
	public native long playVideo(String filePath, int sdlRenderType, String sdlRenderInitParameter);

	// 关闭视频播放
	public native int close(long handle);
	
	// 操作视频播放
	public native int controlVideo(long handle, int action, double value);

	
	public native long init(String localFileName, int localFileMode, int iFileMode, int audioChannelLayout, int audioChannel, int audioSampleRateHz, int audioBitRate, int IOBufferSize);
	
	public native int sendMsg(long handle, Object obj, int transUri, int msgType, int sendType, int stream, int arg0, int arg1);

	/**
     * 将JNI传来的多媒体音视频状态相关的信息转发给界面
     * actionCode，事件码
     * sonValue，参数
     */
	public void jniCallBackMediaPlayerInfo(int actionCode, double sonValue) {
		Log.e(TAG, "setMediaPlayerInfo action:" + actionCode	+ "value:" + sonValue);
		
		// Each target gets the event only if it has been set, so both, one or neither may receive
		// it.
		if (sourceMainActivity != null) {
			this.sourceMainActivity.setMediaPlayerInfo(actionCode, sonValue);
		}
		
		if (videosPlayActivity != null) {
			this.videosPlayActivity.setMediaPlayerInfo(actionCode, sonValue);
		}
		
	}
	
	/**
     * 异常处理，通知VideosPlayFragment处理
     */
	public void jniCallBackFileStreamException(int errorNO) {
		Log.e(TAG, "jniCallBackFileStreamException error:" + errorNO);
		if (videosPlayActivity != null) {
			videosPlayActivity.handlerFileStreamErrorMsg(errorNO);
		}
	}
	
}
