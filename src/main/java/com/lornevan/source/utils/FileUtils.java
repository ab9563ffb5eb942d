package com.lornevan.source.utils;

import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends one file to a box. The box is asked over UDP 12025 (SendFileMsgTool, type 1) with
 * "send:<name>,<size>"; it answers "<save dir>,<port>", and the bytes then go over TCP to that port
 * while the progress bar follows. quit() stops a running transfer.
 */
public class FileUtils {

	private static volatile boolean running;
	private static volatile Socket socket;

	/**
	 * Blocks until the file is sent, refused or stopped; call it off the UI thread. Returns true
	 * when every byte went out.
	 */
	public static boolean sendFile(String ip, String path, ProgressBar progressBar) {
		File file = new File(path);
		running = true;
		SendFileMsgTool.sendSinkOpenFile("send:" + file.getName() + "," + file.length(), ip, 1);
		if (!running || "timeout".equals(SendFileMsgTool.receiveFilePath)) {
			return false;
		}
		InputStream in = null;
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(ip, Integer.parseInt(SendFileMsgTool.receivePort.trim())), 5000);
			OutputStream out = socket.getOutputStream();
			in = new FileInputStream(file);
			byte[] buffer = new byte[64 * 1024];
			long sent = 0;
			int len;
			progressBar.setMax(100);
			while (running && (len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
				sent += len;
				progressBar.setProgress((int) (sent * 100 / Math.max(1, file.length())));
			}
			out.flush();
			return running && sent == file.length();
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
			return false;
		} finally {
			running = false;
			try {
				if (in != null) {
					in.close();
				}
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void quit() {
		running = false;
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
