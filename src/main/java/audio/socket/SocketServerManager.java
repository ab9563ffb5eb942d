/*
 * Keeps one lazily created manager for screen projection. Its ConnectionListenerThread listens on
 * port 20057 and hands each accepted channel to a new ClientSocketThread, stopping a live previous
 * one first. The manager also holds the key frame and codec config frames cached by the client
 * thread, and it passes a ScreenDataListener to the current client thread.
 */
package audio.socket;

import android.util.Log;

import com.lornevan.source.MainApplication;

import app.listener.ScreenDataListener;
import app.projection.message.ScreenConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * SocketServer管理器
 */
public class SocketServerManager {
	public MainApplication app;

	public ConnectionListenerThread listenThread;
	public volatile ClientSocketThread clientThread;
	/**
	 * Setting stopFlag alone does not wake a blocked read; closing the channel makes the read
	 * fail, so the thread leaves its loop.
	 */
	public void stopClientThread(){
		if (clientThread != null) {
			clientThread.stopFlag = true;
			clientThread.closeChannel();
		}
		clientThread = null;
	}
	public void setScreenDataInterface(ScreenDataListener screenDataCallback) {
		// clientThread can be replaced by the listener, so it is read once into a local.
		ClientSocketThread thread = clientThread;
		if (thread != null) {
			thread.screenDataCallback = screenDataCallback;
		} else {
			Log.e(TAG, "###Failed to set screenDataInterface, mThreadClientSocket is null!");
		}
	}

	public ScreenConfig keyFrame;
	public ScreenConfig codecConfigFrame;

	public static SocketServerManager getInstance(MainApplication app){
		if (instance == null){
			synchronized (lock) {
				if (instance == null){
					instance = new SocketServerManager(app);
				}
			}
		}
		// app is filled in only while still null; callers passing null, such as
		// ClientSocketThread, get the instance unchanged.
		if (app!=null){
			if (instance.app == null){
				instance.app = app;
			}
		}
		return instance;
	}
	public SocketServerManager(MainApplication app){
		if (app != null){
			this.app = app;
		}
	}

	public class ConnectionListenerThread extends Thread {
		public ServerSocketChannel serverChannel;
		public boolean stopFlag = false;
		@Override
		public void run() {
			super.run();
			try {
				Log.i(TAG, "Socket server start.");
				serverChannel = ServerSocketChannel.open();
				ServerSocket serverSocket = serverChannel.socket();
				serverSocket.bind(new InetSocketAddress(20057));
			} catch (IOException e) {
				Log.e(TAG, "bind socket port 20057:", e);
				// On a bind failure serverChannel is nulled, so the accept loop is skipped.
				if (serverChannel != null) {
					try {
						serverChannel.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					serverChannel = null;
				}
			}

			while (serverChannel != null && !stopFlag) {
				try {
					SocketChannel channel = serverChannel.accept();
					Log.i(TAG, "new connection: "+channel);
					if (clientThread != null && clientThread.isAlive()) {
						stopClientThread();
					}
					clientThread = new ClientSocketThread(app, channel);
					clientThread.start();
				} catch (IOException e) {
					// An accept failure is only logged, and the loop keeps listening.
					Log.e(TAG, "new connection:", e);
				}
			}
			if (clientThread != null && clientThread.isAlive()) {
				stopClientThread();
			}
			if (serverChannel != null) {
				try {
					serverChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				serverChannel = null;
			}
			Log.i(TAG, "Socket server exit.");
		}
	}

	public static volatile SocketServerManager instance;
	public static byte[] lock = {0};
	private static final String TAG = "SocketServerManager";
}
