/*
 * Holds shared MINA settings and, on class initialization, resolves the charset, calls
 * CleanDataThread.create and logs the product version; createIoBuffer hands out small
 * self-resizing buffers.
 */
package com.lornevan.mina;

import com.lornevan.mina.thread.CleanDataThread;
import com.lornevan.mina.util.ProductVersion;

import java.nio.charset.Charset;
import java.util.Properties;

import org.apache.mina.core.buffer.IoBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinaConstants {
	public final static int FILE_BYTE_SIZE = 1024*80;
	
	private static Logger logger = LoggerFactory.getLogger(MinaConstants.class);

	// 版本信息
	public static final String NAME = "st-mina";
	public static final int VERSION = 1000;
	public static final int BUILD = 20121121;

	public static String LABLE_IOSESSION_SCREEN_STATIE = "false";
	public static String LABLE_IOSESSION_SCREEN_HEARD_INFO = "screen.heard.info";

	public static String CHAR_CODE = "UTF-8";
	public static Charset charset;
	
	//临时Java收发端IoBUffer 的初始大小
	public static final int IOBUFFER_SIZE = 12;

	static {
		getProperties();
		// Resolved once here, so changing CHAR_CODE afterwards does not change charset.
		charset = Charset.forName(CHAR_CODE);
		// Runs once, on first access to a member that triggers class initialization; reading
		// compile-time constants such as FILE_BYTE_SIZE does not trigger it.
		CleanDataThread.create();
		ProductVersion pv = new ProductVersion(NAME, VERSION, BUILD);
		logger.info(pv.toString());
	}

	public static Properties getProperties() {
		Properties p = new Properties();
		return p;
	}
	
	//获取一个IoBuffer 其内存自动扩张和缩小
	public static IoBuffer createIoBuffer()
	{
		IoBuffer buffer = IoBuffer.allocate(IOBUFFER_SIZE);
		buffer.setAutoExpand(true);
		buffer.setAutoShrink(true);
		return buffer;
	}
}
