/*
 * Receives an AAC audio stream over TCP and plays it as PCM. startServer launches one server
 * thread that listens on port 20067. Each accepted connection replaces the current PlayerThread,
 * so only the newest sender is played. A PlayerThread opens a 48000 Hz stereo 16-bit AudioTrack
 * and sets up a raw (non-ADTS) AAC decoder at the same rate. It then loops, reading packets with a
 * 16-byte header through readPacket and passing those with command 0x60 to decodeAndPlay. It stops
 * when a read fails or its channel is closed, then releases the decoder, the track and the socket
 * in that order.
 */
package app.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import app.multi.MultiData;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class AudioPlayerManager {
    public static AudioPlayerManager instance;
    public AudioServerThread serverThread;
    /**
     * Only index 1 is read here: 64000 becomes the decoder bit rate.
     */
    public final int sampleRates[] = {96000, 64000, 48000, 44100, 32000, 16000, 0};
    /**
     * Index 3 (48000) sets both the AudioTrack and decoder sample rate, and the same index 3 goes
     * into the decoder's csd-0 as the sampling-frequency index.
     */
    public final int altSampleRates[] = {96000, 88200, 64000, 48000, 44100};

    public AudioPlayerManager(Context context) {
    }

    public static AudioPlayerManager getInstance(Context context) {
        // The unlocked check skips locking once the instance exists; the second check inside the
        // lock stops two threads that both saw null from building two instances. The Context is
        // not kept.
        if (instance == null) {
            synchronized (AudioPlayerManager.class) {
                if (instance == null) {
                    instance = new AudioPlayerManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized so two concurrent calls cannot start two servers. A new thread is made only
     * when there is none, or the old one has exited or been interrupted.
     */
    public synchronized void startServer() {
        if (serverThread == null || serverThread.isInterrupted() || !serverThread.isAlive()) {
            serverThread = new AudioServerThread();
            serverThread.start();
        }
    }

    public class AudioServerThread extends Thread {

        public boolean stopped = false;
        public ServerSocketChannel serverChannel;
        /**
         * The single current player; it is replaced on every accepted connection.
         */
        public PlayerThread player;

        @Override
        public void run() {
            Log.i("MultiAudioPlayer", "ThreadSocketServer run.");
            try {
                serverChannel = ServerSocketChannel.open();
                // If the bind fails the thread returns and is no longer alive, so the next
                // startServer call creates a fresh one.
                serverChannel.socket().bind(new InetSocketAddress(20067));
            } catch (IOException e) {
                Log.e("MultiAudioPlayer", "bind 20067:", e);
                return;
            }

            while (stopped == false) {
                try {
                    // accept blocks until a sender connects. The new connection always wins: the
                    // old player is flagged and its channel closed, which makes its blocking read
                    // throw, so it leaves its loop and releases its decoder and track.
                    SocketChannel channel = serverChannel.accept();
                    if (player != null) {
                        player.stopped = true;
                        player.closeChannel();
                    }
                    player = new PlayerThread(channel);
                    player.start();
                } catch (IOException e) {
                    Log.e("MultiAudioPlayer", "accept()：", e);
                    break;
                }
            }

            stopServer();
            Log.i("MultiAudioPlayer", "ThreadSocketServer exit.");
        }

        /**
         * Shuts down the current player and then the listening channel. Both fields are nulled, so
         * a repeated call skips work that is already done.
         */
        public final void stopServer() {
            synchronized (AudioServerThread.class) {
                if (player != null) {
                    player.stopped = true;
                    player.closeChannel();
                    player = null;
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
    }

    public class PlayerThread extends Thread {

        public SocketChannel channel;
        public MediaCodec decoder;
        public AudioTrack audioTrack;

        /**
         * Checked once per packet, so a player blocked inside a read only stops once its channel
         * is closed.
         */
        public boolean stopped;

        /**
         * Set in run to bufSize. It is the largest payload readPacket will buffer and the chunk
         * size skipData reads with.
         */
        private int maxPayloadSize;

        public PlayerThread(SocketChannel channel) {
            this.channel = channel;
        }

        @Override
        public void run() {
            Log.i("MultiAudioPlayer", "run()");
            final int index = 3;
            // For a minimum of 7680 bytes, bufSize is 15360. That one value sizes the AudioTrack
            // buffer, the decoder's KEY_MAX_INPUT_SIZE and the payload cap in readPacket, so an
            // accepted payload always fits a decoder input buffer.
            int bufSize = AudioTrack.getMinBufferSize(altSampleRates[index],
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT) * 2;
            maxPayloadSize = bufSize;

            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, altSampleRates[index],
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufSize,
                    AudioTrack.MODE_STREAM);
            // Everything from play() on is inside one try, so a failure anywhere still reaches the
            // release steps after the catch.
            try {
                MultiData multiData;

                audioTrack.play();

                // Arguments: 48000 Hz sample rate, frequency index 3, bit rate 64000, and bufSize
                // as the maximum input size.
                initDecoder(altSampleRates[index], 3, sampleRates[1], bufSize);

                while (stopped == false) {
                    try {
                        multiData = readPacket(channel);
                    } catch (IOException e) {
                        Log.e("MultiAudioPlayer", "read():", e);
                        break;
                    }
                    // Packets with any other command were already read in full, or skipped, by
                    // readPacket, so dropping them here keeps the stream aligned on headers.
                    if (multiData.command != 0x60) {
                        continue;
                    }
                    // AAC 音频数据
                    decodeAndPlay(multiData.payload);
                }
            } catch (Exception e) {
                Log.e("MultiAudioPlayer", "mAudioTrack.play()：", e);
            }

            // stop and release run inside their own try, so a failure there still lets the
            // AudioTrack and the socket be released after it.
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
            Log.i("MultiAudioPlayer", "ThreadPlayer exit.");
        }

        /**
         * Synchronized because both the server thread and this player call it. Nulling the channel
         * makes later calls skip the close.
         */
        public final synchronized void closeChannel() {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            channel = null;
        }

        /**
         * Reads one frame: exactly 16 header bytes, then dataLength payload bytes. Loops are
         * needed because a single read may return fewer bytes. The payload stays null when
         * dataLength is 0 or the payload was skipped.
         */
        public final MultiData readPacket(SocketChannel channel) throws IOException {
            ByteBuffer bbHeader = ByteBuffer.allocate(16);
            MultiData multiData = new MultiData();
            // Read Header first.
            int headerLen = 0;
            while (headerLen < 16) {
                // At end of stream each read returns -1, so the count falls until it is negative
                // and EOFException ends the player.
                headerLen += channel.read(bbHeader);
                if (headerLen < 0) {
                    throw new EOFException("Header length less than zero.");
                }
            }
            ((Buffer) bbHeader).rewind();
            // The reads left the buffer position at 16; the rewind above resets it so the four
            // getInt calls in readHeader start at byte 0.
            try {
                multiData.readHeader(bbHeader);
            } catch (Exception e) {
                // A parse failure becomes EOFException, so run handles it like a closed socket and
                // ends the player.
                throw new EOFException("protocol confusion!");
            }

            // Read successfully, copy the header to 'multiData'
            int dataLen = multiData.dataLength;
            // Example with maxPayloadSize 15360 and dataLen 20000: an audio packet ends the
            // stream, because it could not fit a decoder input buffer. Any other command has its
            // 20000 bytes discarded and returns with a null payload.
            if (dataLen > maxPayloadSize) {
                if (multiData.command == 0x60) {
                    throw new EOFException("Data length exceeds decoder input size.");
                }
                skipData(channel, dataLen);
                return multiData;
            }
            if (dataLen > 0) {
                // Allocated at exactly dataLen, so the backing array is the payload with no slack.
                ByteBuffer bb = ByteBuffer.allocate(dataLen);
                int actualRead = 0;
                while (actualRead < dataLen) {
                    actualRead += channel.read(bb);
                    if (actualRead < 0) {
                        throw new EOFException("Read data length of less than zero.");
                    }
                }
                ((Buffer) bb).rewind();
                // array() returns the backing array itself. The clear that follows only resets
                // position and limit, not the bytes.
                multiData.payload = bb.array();
                ((Buffer) bb).clear();
            }
            return multiData;
        }

        private void skipData(SocketChannel channel, int length) throws IOException {
            // Taking the max with 1 keeps the buffer capacity above zero; a zero-capacity buffer
            // would make every read return 0 and loop forever.
            ByteBuffer bb = ByteBuffer.allocate(Math.max(maxPayloadSize, 1));
            int remaining = length;
            while (remaining > 0) {
                ((Buffer) bb).clear();
                // Limiting to what remains stops the read from consuming the next packet's header.
                // Example: length 20000 and capacity 15360 means one read of up to 15360, then the
                // limit drops to 4640.
                if (remaining < bb.capacity()) {
                    ((Buffer) bb).limit(remaining);
                }
                int n = channel.read(bb);
                if (n < 0) {
                    throw new EOFException("Read data length of less than zero.");
                }
                remaining -= n;
            }
        }

        public boolean decodeAndPlay(byte[] data) {
            // Waits up to 1000 µs for a free input buffer. When none frees up, this data is not
            // queued and only pending output is drained.
            int inputBufferId = decoder.dequeueInputBuffer(1000);
            if (inputBufferId >= 0) {
                ByteBuffer byteBuffer = decoder.getInputBuffer(inputBufferId);
                ((Buffer) byteBuffer).clear();
                byteBuffer.put(data);
                // The presentation time is 0 and no flags are set; playback pace comes from the
                // blocking AudioTrack.write in stream mode.
                decoder.queueInputBuffer(inputBufferId, 0, data.length, 0, 0);
            }

            int outputBufferId;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // 第一次取输出时等待 1000 微秒，之后不再等待
            long timeoutUs = 1000;
            // 从MediaCodec中取出数据送往AudioTrack进行播放。
            while ((outputBufferId = decoder.dequeueOutputBuffer(bufferInfo, timeoutUs)) >= 0) {
                // 获取Output数据
                ByteBuffer outputBuffer = decoder.getOutputBuffer(outputBufferId);
                // The PCM is copied out before releaseOutputBuffer so the codec can reuse its
                // buffer.
                byte[] outData = new byte[bufferInfo.size];
                outputBuffer.get(outData);
                ((Buffer) outputBuffer).clear();
                // Write PCM to audio driver.
                audioTrack.write(outData, 0, bufferInfo.size);
                // 返还buffer到output buffer队列
                decoder.releaseOutputBuffer(outputBufferId, false);
                timeoutUs = 0;
            }
            return true;
        }

        public void initDecoder(int sampleRate, int sampleRateIndex, int bitRate, int inputBufSize) throws IOException {
            Log.i("MultiAudioPlayer", "initMediaCodec: sampleRate " + sampleRate +
                    ", sampleRateIndex " + sampleRateIndex + ", bitRate " + bitRate +
                    ", maxInputSize " + inputBufSize + ".");
            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            MediaFormat mediaFormat = new MediaFormat();
            mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, inputBufSize);
            // KEY_IS_ADTS 0 means frames arrive without ADTS headers, so the decoder takes the
            // stream parameters from csd-0 below.
            mediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 0);
            mediaFormat.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // These two bytes are an AAC AudioSpecificConfig. The top three bits of the 4-bit
            // frequency index go into the low bits of byte one, and its lowest bit becomes the top
            // bit of byte two. The fixed 0x10 bits fill the object-type and channel fields. With
            // index 3 this gives 0x11, 0x90.
            ByteBuffer bb = ByteBuffer.allocate(2);
            bb.put((byte) (0x10 | (sampleRateIndex >>> 1)));
            bb.put((byte) (0x10 | ((sampleRateIndex << 7) & 0x80)));
            ((Buffer) bb).rewind();
            mediaFormat.setByteBuffer("csd-0", bb);
            decoder.configure(mediaFormat, null, null, 0);
            decoder.start();
        }
    }
}
