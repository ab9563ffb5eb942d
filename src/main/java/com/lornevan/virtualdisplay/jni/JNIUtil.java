/*
 * Wraps the imi_jni native library behind one shared instance. Its native methods open a session,
 * with or without audio settings, then send video and audio frames, send heartbeats and close,
 * each taking a long handle. The instance keeps the current handle and up to three picture
 * handlers, which the set*Handle methods store. jniCallBack passes an error type on to whichever
 * handlers are non-null.
 */
package com.lornevan.virtualdisplay.jni;

import android.util.Log;

import com.lornevan.virtualdisplay.VirtualDisplayPicHandle;
import com.lornevan.virtualdisplay.VirtualDisplayPicHandleH264;
import com.lornevan.virtualdisplay.VirtualDisplayPicHandleHA2;

/**
 * imi_jni 本地库的封装
 */
public class JNIUtil  {

	private static final String TAG = "=== JNIUtil ===";
	private VirtualDisplayPicHandle virtualDisplayPicHandle;
	private VirtualDisplayPicHandleH264 virtualDisplayPicHandleh264;
	private VirtualDisplayPicHandleHA2 virtualDisplayPicHandleha2;
	 
    static {
        try {
            // If loading fails, the error is only logged, and each native method then throws
            // UnsatisfiedLinkError on its first call.
            System.loadLibrary("imi_jni");
            Log.i(TAG, "Load JNIAaceld native library success.");
        } catch (Throwable e) {
            Log.e(TAG, "Load JNIAaceld native library failed.", e);
        }
    }
    
    /**
     * Stays -1 until one of the set methods stores a handle; getHandle returns whatever was stored
     * last.
     */
    private long handle = -1;
    
    private static JNIUtil INSTANCE = null;
    
    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static JNIUtil getInstance(){
    	if( INSTANCE == null )
    	{
    		INSTANCE=new JNIUtil();
    	}
    	return INSTANCE;
    }
    
    public void jniCallBack(final int type) {
    	Log.i("JNIUtil",  "===virtualdisplay=jniCallBack:"+ type+"--virtualDisplayPicHandleh264:-"+virtualDisplayPicHandleh264+"-VirtualDisplayPicHandle:-"+virtualDisplayPicHandle);
    	// The forwarding runs on a fresh thread so the caller returns at once; each non-null
    	// handler gets the same type, in the order H.264, plain, HA2.
    	new Thread( new Runnable(){
				@Override
				public void run() {
					if(virtualDisplayPicHandleh264 != null)
						virtualDisplayPicHandleh264.sendExceptionMsg(type);
					if(virtualDisplayPicHandle != null)
						virtualDisplayPicHandle.sendExceptionMsg(type);
					if(virtualDisplayPicHandleha2 != null)
						virtualDisplayPicHandleha2.sendExceptionMsg(type);
				}
    		}
    	).start();
    }
    
    public long getHandle(){
    	return handle;
    }
    
    /**
     * Replaces the handle and the plain handler and drops the H.264 handler, so later callbacks
     * skip it; the HA2 handler is left as it was.
     */
    public void setHandle(long handle ,VirtualDisplayPicHandle virtualDisplay){
    	this.handle = handle;
		this.virtualDisplayPicHandle = virtualDisplay;
		virtualDisplayPicHandleh264 = null;
    }
    
    public void setH264Handle(long handle, VirtualDisplayPicHandleH264 virtualDisplay){
    	this.handle = handle;
		this.virtualDisplayPicHandleh264 = virtualDisplay;
		virtualDisplayPicHandle = null;
    }
    	
    /**
     * Drops the plain handler but keeps any H.264 handler already stored.
     */
    public void setHA2Handle(long handle, VirtualDisplayPicHandleHA2 virtualDisplay){
    	this.handle = handle;
		this.virtualDisplayPicHandleha2 = virtualDisplay;
		virtualDisplayPicHandle = null;
    }
    
    public native long init( String ip, int port, int fps, int width,
			  int height, int mode, int quality, int maxLenght);
    public native long init( String ip, int port, int fps, int width,
			  int height, int mode, int quality, int maxLenght, int level, int cache);
    public native long initWithAudio( String ip, int port, int fps, int width,
			  int height, int mode, int quality, int maxLenght, int level, int cache, int source, int channel);
    public native long initWithAudio( String ip, int port, int fps, int width,
			  int height, int mode, int quality, int maxLenght, int level, int cache, int source, int channel, int asampleRate, int abps);
    public native int sendMsg(long handle, Object data, int offset, int length, int timeStamp, int type, int pstream, int flag);
    public native int sendAudioMsg(long handle, Object data, int offset, int length, int timeStamp, int type, int pstream);
    public native int heartbeat(long handle);
	public native int close(long handle, int reason);


}
