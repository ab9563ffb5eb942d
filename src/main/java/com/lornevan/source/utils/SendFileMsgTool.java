/*
 * Sends a text command to a device as one UDP datagram and, depending on receiveType, collects the
 * device's reply into static fields. sendSinkOpenFile starts an OpenFileThread. That thread binds
 * a socket on TreatyType.UDP_OPEN_SINK_FILE_PORT with address reuse set, sends to the same port on
 * the target, and for a non-zero receiveType passes the bound socket to a GetFilePathThread. That
 * thread waits for one reply: type 1 splits it into receiveFilePath and receivePort, and type 2
 * stores it whole in receiveSetPort. For type 1 the caller blocks, polling receiveFilePath until a
 * reply or the string "timeout" appears, so these static fields are the only channel between the
 * threads and the caller.
 */
package com.lornevan.source.utils;

import com.lornevan.source.activity.TreatyType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class SendFileMsgTool {

	/**
	 * Path part of a type 1 reply, or "timeout" after a send failure or a receive timeout; null
	 * means no answer yet.
	 */
	public static String receiveFilePath;
	/**
	 * Text after the first comma of a type 1 reply.
	 */
	public static String receivePort;
	/**
	 * Whole text of a type 2 reply.
	 */
	public static String receiveSetPort;

	private String ip;

	/**
	 * receiveType 0 only sends; 1 sends and blocks until receiveFilePath is set; 2 sends and
	 * returns at once, with the reply stored later in receiveSetPort.
	 */
	public static void sendSinkOpenFile(String sendData, String ip, int receiveType) {
		OpenFileThread open = new OpenFileThread(ip, receiveType);
		open.setSendData(sendData);
		if (receiveType == 1) {
			// Cleared before the thread starts so that a value left by an earlier call cannot end
			// the wait below at once.
			receiveFilePath = null;
		}
		open.start();

		// Wait until the receiving thread has set the file path (or "timeout")
		if (receiveType == 1) {
			boolean isGetPath = false;
			// Polls every 100 ms. The reply thread sets receiveFilePath to the path or to
			// "timeout". It is cleared before the sending thread starts.
			while (!isGetPath) {
				try {
					// An interrupt only prints the trace; polling continues until the field is
					// set.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (receiveFilePath != null) {
					isGetPath = true;
				}
			}

		}

	}
	public static class OpenFileThread extends Thread {

		private DatagramSocket masocket;
		private byte[] data;
		private DatagramPacket packet;

		private String ip;
		private String sendData;
		private int receiveType;

		public void setSendData(String sendData) {
			this.sendData = sendData;
		}

		public OpenFileThread(String ip, int receiveType) {
			this.ip = ip;
			this.receiveType = receiveType;
		}

		public void exit() {

		}

		public void run() {

			try {
				if (masocket == null) {
					// Created unbound so address reuse can be enabled before binding; a reply
					// thread takes this socket over after the send.
					masocket = new DatagramSocket(null);
					masocket.setReuseAddress(true);
					// The local port is the same constant as the destination port used below, so
					// the device's reply is expected on this bound port.
					masocket.bind(new InetSocketAddress(TreatyType.UDP_OPEN_SINK_FILE_PORT));
				}

				System.out.println("sendData:" + sendData);
				InetAddress serverAddress;
				serverAddress = InetAddress.getByName(ip);
				// getBytes uses the platform default charset.
				data = this.sendData.getBytes();
				packet = new DatagramPacket(data, data.length, serverAddress, TreatyType.UDP_OPEN_SINK_FILE_PORT);
				masocket.send(packet);

				if (receiveType != 0) {
					GetFilePathThread getFilePath = new GetFilePathThread(receiveType);
					// The bound socket is handed to the reply thread, so an early reply is queued on it.
					getFilePath.masocket = masocket;
					// Nulled so the finally block below does not close the socket that the reply
					// thread now owns.
					masocket = null;
					getFilePath.start();
				}
			} catch (SocketException e) {
				e.printStackTrace();
				// On a send failure a type 1 caller is released by writing "timeout", and no reply
				// thread is started.
				if (receiveType == 1) {
					receiveFilePath = "timeout";
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (receiveType == 1) {
					receiveFilePath = "timeout";
				}
			} finally {
				// Closes the socket only for receiveType 0 or when the failure came before the
				// handoff.
				if (masocket != null) {
					masocket.close();
				}
			}

		}
	}

	/**
	 * Waits on the handed-over socket for a single reply and stores it in the static field chosen
	 * by receiveType.
	 */
	private static class GetFilePathThread extends Thread {
		private DatagramSocket masocket;
		private byte[] receivedata;
		private DatagramPacket receivepacket;
		private boolean isTimeOut;
		private int receiveType;
		/**
		 * Loop flag, cleared by exit, by a timeout, or after the first reply.
		 */
		private boolean mKeepRunning;

		public GetFilePathThread(int receiveType) {
			this.receiveType = receiveType;
			mKeepRunning = true;
		}

		public void exit() {
			mKeepRunning = false;
		}

		public void run() {
			try {

				// Binds its own socket on the same port only when none was handed over.
				if (masocket == null) {
					masocket = new DatagramSocket(null);
					masocket.setReuseAddress(true);
					masocket.bind(new InetSocketAddress(TreatyType.UDP_OPEN_SINK_FILE_PORT));
				}

				while (mKeepRunning) {

					isTimeOut = false;
					// A fresh 1024-byte buffer on each pass; a longer datagram is cut to that
					// length.
					receivedata = new byte[1024];
					receivepacket = new DatagramPacket(receivedata, receivedata.length);
					receivepacket.setData(receivedata);
					if (masocket != null && !masocket.isClosed()) {

						// Each receive waits at most 8000 ms.
						masocket.setSoTimeout(8000);
						try {
							masocket.receive(receivepacket);
						} catch (SocketTimeoutException e) {
							// A timeout ends the loop, closes the socket and writes "timeout"
							// whatever the receiveType, which is what releases a type 1 caller.
							isTimeOut = true;
							exit();
							masocket.close();
							masocket = null;
							receiveFilePath = "timeout";
						}
						if (!isTimeOut) {
							if (receiveType == 1) {
								// Reply format: "<path>,<port>"
								String receiveData = new String(receivepacket.getData(), 0,
										receivepacket.getLength());
								System.out.println("receiveData:" + receiveData);
								// Example: the reply "/data/f.txt,5000" gives receiveFilePath
								// "/data/f.txt" and receivePort "5000"; only the first comma
								// splits, so any later comma stays in the port part.
								receiveFilePath = receiveData.substring(0, receiveData.indexOf(","));
								System.out.println("receiveFilePath:" + receiveFilePath);
								receivePort = receiveData.substring(receiveData.indexOf(",") + 1,
										receiveData.length());
								System.out.println("receivePort:" + receivePort);

							} else if (receiveType == 2) {
								receiveSetPort = new String(receivepacket.getData(), 0, receivepacket.getLength());
							}

							// One reply ends the thread; the socket is closed here rather than in
							// a finally block.
							mKeepRunning = false;

							masocket.close();
						}

					}

				}

			} catch (SocketException e) {
				// Other socket errors are only printed and leave the static fields unchanged.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
}
