package app.projection.capture;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.util.Log;

import app.projection.message.ScreenConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The 1:1 sound sender: app/recorder's capture (microphone, or playback capture through the
 * projection) and AAC encode path, with each frame sent to the receiver's port 20058 in the RDP
 * framing: header "RDP ", 0, 0, 24 + n, then the ints 0, 0, 0, 0, 0x104, 0 and the AAC bytes.
 */
public class AudioRecorder extends app.recorder.AudioRecorder {
    private static final String TAG = "AudioRecorder";
    /** Index 3 (48000) is the rate the first packet announces. */
    public static final int[] sampleRates = SAMPLE_RATES;
    /** The monitor the recorder waits on for the microphone permission. */
    public static final byte[] startLock = lock;
    public static AudioRecorder instance;
    /** [0] = 0 pauses the recording, resume() sets it again. */
    public final int[] recordFlag = pauseLock;
    public Thread encodeThread;
    public String host;
    public int port;
    public Socket socket;
    public OutputStream output;

    public AudioRecorder(Context context) {
        super(context);
    }

    /** Null until a call passes a context. */
    public static synchronized AudioRecorder getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new AudioRecorder(context);
        }
        return instance;
    }

    public synchronized void setTarget(String host, int port) {
        if (!host.equals(this.host) || port != this.port) {
            closeSocket();
        }
        this.host = host;
        this.port = port;
    }

    /** 1 records what the phone plays (needs the projection), 2 the microphone. */
    public void setRecorderMode(int mode) {
        recorderModel = mode;
    }

    public void setMediaProjection(MediaProjection projection) {
        synchronized (projectionLock) {
            mediaProjection = projection;
            projectionLock.notifyAll();
        }
    }

    /** Connects to the target, then records; a failed connect leaves the sound off. */
    public void connectAndRecord() {
        synchronized (this) {
            try {
                if (socket == null) {
                    Socket s = new Socket();
                    s.connect(new InetSocketAddress(host, port), 3000);
                    s.setTcpNoDelay(true);
                    output = s.getOutputStream();
                    socket = s;
                }
            } catch (IOException e) {
                Log.e(TAG, "connect " + host + ":" + port, e);
                return;
            }
        }
        minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        startRecord();
        encodeThread = recordThread;
    }

    public void stopAndClose() {
        stopRecord();
        closeSocket();
    }

    public void resume() {
        resumeRecorder();
    }

    @Override
    public void sendSoundData(byte[] buffer) {
        ScreenConfig frame = new ScreenConfig();
        frame.encoderType = 0x104;
        frame.payload = buffer;
        try {
            synchronized (this) {
                if (output != null) {
                    output.write(frame.toBytes());
                    output.flush();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "send sound:", e);
            stopAndClose();
        }
    }

    public synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close:", e);
            }
            socket = null;
            output = null;
        }
    }
}
