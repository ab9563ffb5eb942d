/*
 * Serves one screen-projection connection. run opens the render activity, starts a daemon
 * consumer, then reads packets until an error occurs. The first packet is taken as a MediaConfig.
 * After that, command 254 is answered with pendingPacket, 94 starts or stops the audio listener,
 * 92 sets a watermark, and anything else becomes a ScreenConfig put on frameQueue. The consumer
 * takes frames off that queue and hands them to screenDataCallback, which must be an
 * ActivityRenderSurface. When reading stops, the channel is closed, the consumer is interrupted
 * and the surface is told to release its codec.
 */
package audio.socket;

import android.content.Intent;
import android.media.MediaCodec;
import android.util.Log;

import app.netutil.DataUtil;

import app.projection.message.MediaConfig;
import app.projection.message.Packet;
import app.projection.message.ScreenConfig;

import app.listener.ScreenDataListener;

import com.lornevan.showscreen.activity.ActivityRenderSurface;
import com.lornevan.source.MainApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ClientSocketThread extends Thread {
	public SocketChannel channel;
	public int frameCounter;
	public boolean stopFlag = false;
	public Packet pendingPacket = new Packet(255, null);
	public MainApplication app;

	public ScreenDataConsumerThread consumeThread;
	public ScreenDataListener screenDataCallback;
	/**
	 * Holds at most 50 frames. put blocks when the queue is full, so a slow consumer stalls
	 * reading from the socket.
	 */
	public BlockingQueue<ScreenConfig> frameQueue = new ArrayBlockingQueue<>(50);

	/**
	 * These arrays serve only as monitors: closeLock for closeChannel and writeLock for
	 * writeFully.
	 */
	public byte[] closeLock = {0};
	public final byte[] writeLock = {0};

	/**
	 * Uses the same framing as the audio decode thread: a 16-byte header read in a loop until
	 * full, then length payload bytes, with parse errors reported as EOFException.
	 */
	public final Packet readPacket(SocketChannel socketChannel) throws IOException {
		Packet packet = new Packet();
		ByteBuffer buffer = ByteBuffer.allocate(16);
		int index = 0;
		do {
			final int len = socketChannel.read(buffer);
			if (len < 0) {
				throw new EOFException("Header length less than zero.");
			}
			index += len;
		} while (index < 16);
		buffer.rewind();
		try {
			packet.readHeader(buffer);
		} catch (Exception e) {
			throw new EOFException("protocol confusion!");
		}
		if (packet.length > 0) {
			packet.payload = readPayload(socketChannel, packet.length);
		}
		return packet;
	}

	private static byte[] readPayload(SocketChannel socketChannel, int length) throws IOException {
		// Capped at 64 KiB per read. The limit never passes remaining, so bytes of the next packet
		// stay in the socket.
		final int chunkSize = Math.min(length, 65536);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		ByteBuffer chunk = ByteBuffer.allocate(chunkSize);
		int remaining = length;
		while (remaining > 0) {
			chunk.clear();
			chunk.limit(Math.min(remaining, chunkSize));
			final int len = socketChannel.read(chunk);
			if (len < 0) {
				throw new EOFException("Read data length of less than zero.");
			}
			out.write(chunk.array(), 0, len);
			remaining -= len;
		}
		return out.toByteArray();
	}

	@Override
	public void run() {
		Intent i = new Intent(app, ActivityRenderSurface.class);
		// The application context is not an Activity, so the launch needs a new task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(i);

		consumeThread = new ScreenDataConsumerThread("ConsumeScreenDataThread");
		consumeThread.start();
		boolean isFirst = true;
		while (!stopFlag) {
			try {
				Packet packet = readPacket(channel);
				// The first packet is parsed as a MediaConfig and never reaches the dispatch
				// below.
				if (isFirst) {
					(new MediaConfig()).fromPacket(packet);
					isFirst = false;
					continue;
				}
				switch (packet.command) {
					case 254: // answer with the preset 0xff packet
						writeFully(channel, pendingPacket.toByteBuffer(), 1000);
						break;
					case 94: // audio off (0) or on
						ByteArrayInputStream inputStream = new ByteArrayInputStream(packet.payload);
						int mode = DataUtil.readInt(inputStream);
						if (mode == 0) {
							AudioPlayerManager manager = AudioPlayerManager.getInstance(app);
							// Uses the same monitor as startSocketServer. Closing the listener's
							// server channel makes its blocked accept fail, so that thread exits;
							// the field is then cleared so a later start makes a new listener.
							synchronized (manager) {
								AudioPlayerManager.AudioSocketServerThread serverThread = manager.socketServerThread;
								if (serverThread != null) {
									Log.i("AudioPlayer", "stopSocketServer()");
									serverThread.isExitFlag = true;
									serverThread.closeAll();
									manager.socketServerThread = null;
								}
							}
						} else {
							AudioPlayerManager.getInstance(app).startSocketServer();
						}
						break;
					case 92:	//设置水印
						inputStream = new ByteArrayInputStream(packet.payload);
						int mark = DataUtil.readInt(inputStream);
						String content = DataUtil.readString(inputStream);
						int x = DataUtil.readInt(inputStream);
						if (screenDataCallback != null) {
							((ActivityRenderSurface)screenDataCallback).setWatermark(mark, content, x);
						}else {
							Log.w(TAG, "screenDataInterface is null.");
						}
						break;
					default:
						ScreenConfig screenConfig = new ScreenConfig();
						screenConfig.fromPacket(packet);
						// Key frames and codec config frames are cached on the SocketServerManager
						// singleton as they pass; all of these cases are still queued below.
						switch (screenConfig.flags) {
							case MediaCodec.BUFFER_FLAG_KEY_FRAME:
								Log.i(TAG, "BUFFER_FLAG_KEY_FRAME:  picWidth " + screenConfig.picWidth + ",  picHeight " + screenConfig.picHeight + ", dataLen " + screenConfig.length);
								SocketServerManager.getInstance(null).keyFrame = screenConfig;
								break;
							case MediaCodec.BUFFER_FLAG_CODEC_CONFIG:
								SocketServerManager.getInstance(null).codecConfigFrame = screenConfig;
								Log.i(TAG, "BUFFER_FLAG_CODEC_CONFIG:  picWidth " + screenConfig.picWidth + ",  picHeight " + screenConfig.picHeight + ", dataLen " + screenConfig.length);
								break;
							default:
								// Logs one ordinary frame in 182: the counter climbs from 0 to 181
								// without logging, then the next frame logs and resets it.
								if (frameCounter <= 180) {
									frameCounter++;
								} else {
									Log.i(TAG, "Screen Data:  picWidth " + screenConfig.picWidth + ",  picHeight " + screenConfig.picHeight + ", dataLen " + screenConfig.length);
									frameCounter = 0;
								}
						}
						frameQueue.put(screenConfig);
						break;
				}
			} catch (Exception e) {
				Log.e(TAG, "read socketChannel:", e);
				break;
			}
		}
		// Any exception ends the loop, including an interrupt during put. The consumer's flag is
		// set before it is interrupted, so the woken take leads to a stop check and the consumer
		// exits.
		closeChannel();
		consumeThread.stopFlag = true;
		consumeThread.interrupt();
		if (screenDataCallback != null) {
			ActivityRenderSurface surface = (ActivityRenderSurface) screenDataCallback;
			Log.w("ActivityRenderSurface", "screenDisconnect()");
			surface.releaseMediaCodec();
			surface.handler.sendEmptyMessage(4);
		}
	}
	public class ScreenDataConsumerThread extends Thread {
		public volatile boolean stopFlag = false;

		public ScreenDataConsumerThread(String s) {
			super();
			setName(s);
			// Daemon, so a consumer left blocked in take does not keep the process alive.
			setDaemon(true);
		}

		@Override
		public void run() {
			Log.w(TAG, "Thread of ConsumeScreenDataThread run.");
			while (!stopFlag) {
				try {
					// Blocks until a frame arrives. An interrupt from run lands in the catch,
					// after which stopFlag ends the loop.
					ScreenConfig screenConfig = frameQueue.take();
					if (screenDataCallback != null) {
						((ActivityRenderSurface) screenDataCallback).feedFrame(0, 0, 0, 0, screenConfig.picWidth, screenConfig.picHeight, screenConfig.payload);
					} else {
						Log.w(TAG, "screenDataInterface is null.");
					}
				} catch (Exception e) {
					Log.e(TAG, "Consume screen data:", e);
				}
			}
			Log.w(TAG, "Thread of ConsumeScreenDataThread exit.");
		}
	}
	/**
	 * channel is set to null in finally, so even a failed close leaves it cleared and later calls
	 * do nothing.
	 */
	public final void closeChannel() {
		synchronized (closeLock) {
			if (channel != null) {
				try {
					channel.close();
					channel = null;
				} catch (IOException ignored) {
				} finally {
					channel = null;
				}
			}
		}
	}
	/**
	 * Writes all remaining bytes under writeLock and returns how many were written. A zero-byte
	 * write waits up to l milliseconds for writability; interest set 4 is OP_WRITE. retry counts
	 * writes since the last progress, and a successful select undoes its increment, so the third
	 * timed-out wait in a row throws. With l = 1000 that is about three seconds with no progress.
	 */
	public final int writeFully(SocketChannel socketChannel, ByteBuffer byteBuffer, long l) throws IOException {
		int len = 0;
		Selector selector = null;
		SelectionKey selectionKey = null;
		synchronized (writeLock) {
			int retry = 0;
			try {
				while (byteBuffer.hasRemaining()) {
					int i = socketChannel.write(byteBuffer);
					retry++;
					if (i < 0) {
						throw new EOFException();
					}
					len += i;
					if (i!=0) {
						retry = 0;
						continue;
					}
					if (selector == null) {
						selector = Selector.open();
					}
					selectionKey = socketChannel.register(selector, 4);
					if (selector.select(l) == 0) {
						if (retry > 2) {
							throw new IOException("Client disconnected");
						}
					} else {
						retry--;
					}
				}
			} finally {
				// Cancelling the key and then calling selectNow flushes the cancelled registration
				// before the selector closes, so the channel is not left registered.
				if (selectionKey != null) {
					selectionKey.cancel();
				}
				if (selector != null) {
					selector.selectNow();
					selector.close();
				}
			}
		}
		return len;
	}

	/**
	 * Daemon, so this thread does not keep the process alive; its name is the log tag.
	 */
	public ClientSocketThread(MainApplication app, SocketChannel socketChannel) {
		super();
		this.app = app;
		channel = socketChannel;
		setDaemon(true);
		setName(TAG);
	}


	/**
	 * 640, 720 and 1080 map to 66, 68 and 70; any other value maps to 64.
	 */
	public static int toResolutionCode(int videoPixels) {
		int resolution;
		switch (videoPixels) {
			case 720:
				resolution = 68;
				break;
			case 640:
				resolution = 66;
				break;
			case 1080:
				resolution = 70;
				break;
			default:
				resolution = 64;
				break;
		}
		return resolution;
	}

	/**
	 * Quality 1 to 7 maps to 48 through 60 in steps of 2; 4 and any value outside that range give
	 * 54.
	 */
	public static int toLevelValue(int quality) {
		int qualityCode;
		switch (quality) {
			case 1:
				qualityCode = 48;
				break;
			case 2:
				qualityCode = 50;
				break;
			case 3:
				qualityCode = 52;
				break;
			case 4:
			default:
				qualityCode = 54;
				break;
			case 5:
				qualityCode = 56;
				break;
			case 6:
				qualityCode = 58;
				break;
			case 7:
				qualityCode = 60;
				break;
		}
		return qualityCode;
	}

	private static final String TAG = "ThreadClientSocket";
}
