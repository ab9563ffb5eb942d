/*
 * Reads a text stream line by line, decoded as GBK. For each line that carries a ping time, it
 * posts the text after "time=" to myHandler as message code 10. Reading stops at end of stream or
 * as soon as CommonTitle.getVisibleDelay() returns false.
 */
package com.lornevan.source.utils;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

public class StreamGobbler extends Thread {

	InputStream is;
	String type;
	OutputStream os;

	Handler myHandler;
	int width;

	public StreamGobbler(InputStream is, String type, Handler myHandler, int width) {

		this.is = is;
		this.type = type;
		this.myHandler = myHandler;
		this.width = width;
	}

	public void run() {
		try {
			PrintWriter pw = null;
			if (os != null)
				pw = new PrintWriter(os);

			InputStreamReader isr = new InputStreamReader(is, "GBK");
			BufferedReader br = new BufferedReader(isr);
			String line = null;

			Paint p = new Paint();
			p.setColor(Color.BLACK);
			// The visibility check runs after each read, so the line read just before it returns
			// false is dropped.
			while ((line = br.readLine()) != null && CommonTitle.getVisibleDelay()) {
				if (pw != null)
					pw.println(line);
				// Forward the ping time of each reply line to the handler
				if (line.split("时间").length > 1 || line.split("time=").length > 1) {
					try {
						String ping_time = line.split("time=")[1];
						myHandler.obtainMessage(10, ping_time).sendToTarget();
					} catch (Exception e) {

					}

				}

			}
			if (pw != null)
				pw.flush();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

}
