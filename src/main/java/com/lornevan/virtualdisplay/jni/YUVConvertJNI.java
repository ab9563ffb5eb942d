package com.lornevan.virtualdisplay.jni;

/**
 * JNI 加速库
 */
public class YUVConvertJNI {

    static {
        // A load failure is logged, and each native method then throws
        // UnsatisfiedLinkError on its first call.
        try {
            System.loadLibrary("yuvconvert");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
	public native byte[] ARGB_to_YUV420P_neon_one(byte[] ARGB, byte[] Y,byte[] U, byte[] V, int width, int height);
	public native byte[] ARGB_to_YUV420P_neon_two(byte[] ARGB, byte[] Y,byte[] UV, int width, int height);
	
	public native byte[] ARGB_to_YUV420P_neon_one(byte[] ARGB, byte[] YUV, int width, int height);
	public native byte[] ARGB_to_YUV420P_neon_two(byte[] ARGB, byte[] YUV, int width, int height);
		 

}
