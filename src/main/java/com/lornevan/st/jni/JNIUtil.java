/*
 * Binds Java calls to the native "mobile_client" library, loaded once when the class initialises.
 * A load failure is only logged, so later native calls would throw UnsatisfiedLinkError.
 * startScreen returns a handle that the stop, input, rotation, reading and detection calls take.
 */
package com.lornevan.st.jni;

import android.util.Log;
import android.view.Surface;

import com.lornevan.source.utils.IScreen;

public class JNIUtil {

    static{
        try {
            System.loadLibrary("mobile_client");
            Log.i("JNIUtil", "Load native library success.");
        } catch (Throwable th) {
            Log.e("JNIUtil", "Load native library failed.", th);
        }
    }
	public Thread thread=null;
	native public int initSurface(long handle,Surface surface,String ip);
	/**
	 * Synchronized, so concurrent starts on one instance run one after another; the handle is
	 * logged and returned unchanged.
	 */
	public synchronized long startScreen(String ip, int port){
        long handle = startScreenClient(ip, port);
        Log.i("JNIUtil", "start screen return handler:"+handle);
        return handle;
    }
	native public int stopScreenClient(long hander);

	native public int sendMouseEvent(long handler,int posX,int posY, int buttonNum, int buttonVal,int buttonFlag);
	native public int sendKeyEvent(long handler,int vkey, int up_down);

	public final native long startScreenClient(String ip, int port);

	native public void release();
	native public void setScreen(IScreen screen);
	native public void setRotation(long handler, int rotation);
	native public void screenReader(long handler);
	native public void connectionDetect(long handler);
	native public int sendMultiTouchEvent(long handler, int[] data, int length);
	native public String getString(byte[] data, int length);
	native public int getReply(byte[] data, int length);

}
