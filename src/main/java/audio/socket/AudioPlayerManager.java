/*
 * Plays AAC audio received over TCP. startSocketServer runs a listener thread on port 20058, and
 * each accepted connection gets its own AudioDecodeThread; a newer connection replaces the older
 * one by flagging it and closing its channel. The decode thread reads packets with a 16-byte
 * header and converts each one to a ScreenConfig. It feeds that payload to a MediaCodec AAC
 * decoder and writes the decoded PCM to a streaming AudioTrack. When the thread leaves its loop it
 * releases the decoder, then the track, then the channel. The manager is a lazily created
 * singleton, and its monitor also guards starting and stopping the listener.
 */
package audio.socket;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import app.projection.message.Packet;
import app.projection.message.ScreenConfig;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class AudioPlayerManager {
	/**
	 * Read by position elsewhere: entry 1, 64000, is the decoder bit rate.
	 */
	public final int[] sampleRates = {96000, 64000, 48000, 44100, 32000, 16000, 0};
	/**
	 * Entry 3, 48000, is the rate used for both the AudioTrack and the decoder, and it matches AAC
	 * sampling-frequency index 3.
	 */
	public final int[] aacSampleRates = {96000, 88200, 64000, 48000, 44100};
	public static AudioPlayerManager instance;

	public static AudioPlayerManager getInstance(Context context) {
		if (instance == null) {
			synchronized (AudioPlayerManager.class) {
				if (instance == null) {
					instance = new AudioPlayerManager(context);
				}
			}
		}
		return instance;
	}

	public AudioPlayerManager(Context context) {
	}
	/**
	 * Synchronized on the manager, which is the same monitor ClientSocketThread holds when it
	 * stops the listener, so a start and a stop never interleave. A new listener is made only when
	 * none exists or the previous one is interrupted or no longer alive.
	 */
	public synchronized void startSocketServer() {
		if (socketServerThread == null || socketServerThread.isInterrupted()
				|| !socketServerThread.isAlive()) {
			socketServerThread = new AudioSocketServerThread();
			socketServerThread.start();
		}
	}
	public AudioSocketServerThread socketServerThread;
	public class AudioSocketServerThread extends Thread {
		public ServerSocketChannel serverChannel;
		public boolean isExitFlag;
		@Override
		public void run() {
			Log.i(TAG, "ThreadSocketServer run.");
			int port = 20058;
			try {
				serverChannel = ServerSocketChannel.open();
				ServerSocket serverSocket = serverChannel.socket();
				serverSocket.bind(new InetSocketAddress(port));
			} catch (IOException e) {
				Log.e(TAG, "bind " + port + ":", e);
				return;
			}

			// Each accept blocks. When closeAll closes serverChannel, accept throws, and the catch
			// below ends the loop.
			while (!isExitFlag) {
				try {
					SocketChannel channel = serverChannel.accept();
					// Setting the flag and closing the old channel makes that thread's blocked
					// read fail, so it cleans up and exits while the new decoder takes over.
					if (decodeThread != null) {
						decodeThread.isExitFlag = true;
						decodeThread.closeChannel();
					}
					decodeThread = new AudioDecodeThread(channel);
					decodeThread.start();
				} catch (IOException e) {
					Log.e(TAG, "accept()：", e);
					break;
				}
			}
			closeAll();
			Log.i(TAG, "ThreadSocketServer exit.");
		}
		public final void closeAll() {
			// Locks the class object, so a call from this thread and one from a stopping caller
			// cannot both close the same field; each field is nulled after its close.
			synchronized (AudioSocketServerThread.class) {
				if (decodeThread != null) {
					decodeThread.isExitFlag = true;
					decodeThread.closeChannel();
					decodeThread = null;
				}
				if (serverChannel != null) {
					try {
						serverChannel.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					serverChannel = null;
				}
			}
		}
		public AudioDecodeThread decodeThread;
	}
	public class AudioDecodeThread extends Thread {
		public SocketChannel channel;
		public boolean isExitFlag;

		public AudioTrack audioTrack;
		public MediaCodec decoder;

		public AudioDecodeThread(SocketChannel channel) {
			this.channel = channel;
		}

		/**
		 * Synchronized so a close from the listener thread and the decode thread's own cleanup do
		 * not race; channel is null afterwards either way.
		 */
		public final synchronized void closeChannel() {
			if (this.channel != null) {
				try {
					channel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			channel = null;
		}

		public void initDecoder(int sampleRate, int sampleRateIndex,
								int bitRate, int maxInputSize) throws IOException {
			Log.i(TAG, "initMediaCodec: sampleRate " + sampleRate
					+ ", sampleRateIndex " + sampleRateIndex + ", bitRate " + bitRate
					+ ", maxInputSize " + maxInputSize + ".");
			decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			MediaFormat mediaFormat = new MediaFormat();
			mediaFormat.setString(MediaFormat.KEY_MIME,MediaFormat.MIMETYPE_AUDIO_AAC);
			mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
			mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
			mediaFormat.setInteger("is-adts", 0);
			mediaFormat.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			// AudioSpecificConfig: AAC LC, sample rate index, 2 channels
			ByteBuffer byteBuffer = ByteBuffer.allocate(2);
			// Worked through for sampleRateIndex 3: b1 = 0x10 | 1 = 0x11, which holds object type
			// 2 and the upper three bits of the index. b2 = 0x10 | 0x80 = 0x90, which puts the low
			// bit of the index on top and channel configuration 2 in the next four bits. Because &
			// binds tighter than |, only bit 7 of the shifted index survives.
			byte b1 = (byte) (0x10 | sampleRateIndex >>> 1);
			byteBuffer.put(b1);
			byte b2 = (byte) (0x10 | (sampleRateIndex << 7) & 0x80);
			byteBuffer.put(b2);
			// Rewinds so the codec reads csd-0 from position 0 rather than from the end of the two
			// bytes.
			byteBuffer.rewind();
			mediaFormat.setByteBuffer("csd-0", byteBuffer);
			decoder.configure(mediaFormat, null, null, 0);
			decoder.start();
		}
		public boolean feedDecoder(byte[] data) {
			// Waits up to 1000 microseconds for an input slot; if none frees up, this packet is
			// not queued and only the draining below runs.
			int index = decoder.dequeueInputBuffer(1000L);
			if (index >= 0) {
				final ByteBuffer buffer = decoder.getInputBuffer(index);
				buffer.clear();
				buffer.put(data);
				decoder.queueInputBuffer(index, 0, data.length, 0, 0);
			}

			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// Drains every decoded buffer that is ready now. The first wait is 1000 microseconds
			// and later ones use 0; any negative result, including format or buffer change
			// notices, ends the loop.
			int outIndex = decoder.dequeueOutputBuffer(info, 1000L);
			while (outIndex >= 0) {
				ByteBuffer buffer = decoder.getOutputBuffer(outIndex);
				byte[] bytes = new byte[info.size];
				buffer.get(bytes);
				buffer.clear();
				// In stream mode this write blocks until the PCM fits in the track, which paces
				// the loop to playback.
				audioTrack.write(bytes, 0, info.size);
				decoder.releaseOutputBuffer(outIndex, false);
				outIndex = decoder.dequeueOutputBuffer(info, 0);
			}
			return true;
		}

		@Override
		public void run() {
			Log.i(TAG, "ThreadPlayer run.");
			final int sampleRate = aacSampleRates[3];
			final int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
			final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			final int streamType = AudioManager.STREAM_MUSIC;
			final int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
			// Both the AudioTrack buffer and the decoder's maximum input size are twice the
			// platform minimum for 48 kHz 16-bit stereo.
			final int maxInputSize = minBufferSize * 2;
			audioTrack = new AudioTrack(streamType, sampleRate, channelConfig, audioFormat,
					maxInputSize, AudioTrack.MODE_STREAM);
			try {
				audioTrack.play();
				initDecoder(aacSampleRates[3], 3, sampleRates[1], maxInputSize);
				while (!isExitFlag) {
					try {
						Packet packet = readPacket(channel);
						ScreenConfig screenConfig = packet.toScreenConfig();
						feedDecoder(screenConfig.payload);
					} catch (IOException e) {
						Log.e(TAG, "read():", e);
						break;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "mAudioTrack.play()：", e);
			}
			// This cleanup runs after every exit path, including a failure in play or initDecoder.
			// decoder stays null if its creation failed, hence the check.
			if (decoder != null) {
				try {
					decoder.stop();
					decoder.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
				decoder = null;
			}
			if (audioTrack != null) {
				try {
					audioTrack.stop();
					audioTrack.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
				audioTrack = null;
			}
			closeChannel();
			Log.i(TAG, "ThreadPlayer exit.");
		}
		/**
		 * Fills a 16-byte header, looping because one read may return fewer bytes; a -1 from a
		 * closed peer becomes EOFException. A parse failure in readHeader is also reported as
		 * EOFException, so callers treat it as a dropped connection.
		 */
		public final Packet readPacket (SocketChannel socketChannel) throws IOException{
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
	}

	private static byte[] readPayload(SocketChannel socketChannel, int length) throws IOException {
		// Reads exactly length bytes, in steps of at most 64 KiB. The limit never exceeds
		// remaining, so the next packet's header is not consumed; for example, a length of 100000
		// reads up to 65536 bytes, then at most 34464.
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

	private static final String TAG = "AudioPlayer";
}
