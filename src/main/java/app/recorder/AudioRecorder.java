package app.recorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.connection.tcp.SoundConnectionThread;
import app.connection.tcp.TcpConnectionManager;
import app.multi.MultiData;

import com.lornevan.source.activity.PermissionEmptyActivity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public class AudioRecorder {
    public static final int[] BIT_RATES = {96000, 64000, 48000, 44100, 32000, 16000, 0};
    public static final int[] SAMPLE_RATES = new int[]{96000, 88200, 64000, 48000, 44100};
    private static final int RECORD_MODE_INTERNAL = 0x01;
    public static AudioRecorder instance = null;
    public final int sampleRate = SAMPLE_RATES[3];
    public static byte[] lock = new byte[]{0};
    public AudioRecord audioRecord = null;
    public final int projectionLock[] = new int[]{0};
    public MediaProjection mediaProjection = null;
    public int recorderModel = 0;
    public int minBufferSize;
    public Context context;
    public final int[] stopLock = new int[]{0};
    public final int[] pauseLock = new int[]{0};
    public boolean stopped = false;
    public AudioRecordThread recordThread;
    public PcmHandleThread pcmThread;

    public AudioRecorder(Context context) {
        this.context = context;
    }

    public static synchronized AudioRecorder getInstance(Context context) {
        if (instance == null) {
            if (context != null) {
                instance = new AudioRecorder(context);
            } else {
                return null;
            }
        }
        return instance;
    }

    public void startRecord() {
        Log.i("MultiDeviceAudioRecorder", "startRecord()");
        stopped = false;
        boolean hasMicPermission = true;
        synchronized (lock) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    PermissionEmptyActivity.startPermissionActivity(context);
                    Log.i("MultiDeviceAudioRecorder", "waiting user grant Audio permission.");
                    try {
                        lock.wait(60 * 1000);
                    } catch (Exception ignored) {
                    }
                    hasMicPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                    Log.i("MultiDeviceAudioRecorder", "Audio permission granted result: " + hasMicPermission);
                }
            }

            if (!stopped && hasMicPermission) {
                if (recordThread != null && recordThread.isAlive() && !recordThread.isInterrupted()) {
                    return;
                }
                recordThread = new AudioRecordThread();
                recordThread.start();
            } else {
                Log.e("MultiDeviceAudioRecorder", "###Failed to record audio.");
            }
        }
    }

    public void stopRecord() {
        Log.i("MultiDeviceAudioRecorder", "stopRecord()");
        stopped = true;
        if (recordThread != null) {
            recordThread.interrupt();
            recordThread = null;
        }
        synchronized (stopLock) {
            stopLock[0] = 0;
            recorderModel = 0;
            stopLock.notifyAll();
        }
        synchronized (projectionLock) {
            mediaProjection = null;
            projectionLock.notifyAll();
        }
    }

    public void resumeRecorder() {
        synchronized (pauseLock) {
            Log.i("MultiDeviceAudioRecorder", "resumeRecorder()");
            pauseLock[0] = 1;
            pauseLock.notifyAll();
        }
    }

    /**
     * Queues one AAC frame as cmd 96 on every sound link; the 1:1 sender overrides it.
     */
    public void sendSoundData(byte[] buffer) {
        MultiData packet = new MultiData(0, 96, buffer);
        TcpConnectionManager manager = TcpConnectionManager.getInstance(null);
        synchronized (manager.soundLock) {
            List<SoundConnectionThread> connections = manager.soundThreads;
            if (connections != null && connections.size() > 0) {
                for (SoundConnectionThread connection : manager.soundThreads) {
                    try {
                        connection.sendQueue.add(packet);
                    } catch (Exception ex) {
                        Log.e("MultiDeviceTCPConnectionManage", "sendSoundData:", ex);
                    }
                }
            }
        }
    }

    public class PcmHandleThread extends Thread {
        public boolean stopped = false;
        public ArrayBlockingQueue<byte[]> pcmQueue = new ArrayBlockingQueue<>(30);
        public ByteBuffer inputBuffer;
        public ByteBuffer outputBuffer;
        public MediaCodec.BufferInfo bufferInfo;
        public int inputIndex;
        public int outputIndex;
        public byte[] encodedData = null;
        public AudioRecordThread recordThread;

        public PcmHandleThread(AudioRecordThread recordThread) {
            this.recordThread = recordThread;
        }

        public void stopHandling() {
            stopped = true;
            this.interrupt();
        }

        @Override
        public void run() {
            super.run();
            Log.i("MultiDeviceAudioRecorder", "ThreadPCMHandle run.");
            while (!stopped) {
                try {
                    byte[] pcmData = pcmQueue.take();
                    inputIndex = recordThread.encoder.dequeueInputBuffer(-1);
                    if (inputIndex >= 0) {
                        inputBuffer = recordThread.encoder.getInputBuffer(inputIndex);
                        inputBuffer.clear();
                        inputBuffer.put(pcmData);
                        recordThread.encoder.queueInputBuffer(inputIndex, 0, pcmData.length, 0, 0);
                    }
                    bufferInfo = new MediaCodec.BufferInfo();
                    outputIndex = recordThread.encoder.dequeueOutputBuffer(bufferInfo, 0);
                    while (outputIndex >= 0) {
                        outputBuffer = recordThread.encoder.getOutputBuffer(outputIndex);
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        encodedData = new byte[bufferInfo.size];
                        outputBuffer.get(encodedData);
                        sendSoundData(encodedData);
                        recordThread.encoder.releaseOutputBuffer(outputIndex, false);
                        outputIndex = recordThread.encoder.dequeueOutputBuffer(bufferInfo, 0);
                    }
                } catch (InterruptedException ex) {
                    Log.e("MultiDeviceAudioRecorder", "###handle PCM:", ex);
                    break;
                } catch (Exception ex) {
                    Log.e("MultiDeviceAudioRecorder", "###handle PCM:", ex);
                }
            }
            try {
                if (inputBuffer != null) {
                    inputBuffer.clear();
                    inputBuffer = null;
                }
                if (outputBuffer != null) {
                    outputBuffer.clear();
                    outputBuffer = null;
                }
            } catch (Exception ignored) {
            }
            stopped = true;
            pcmQueue.clear();
            pcmQueue = null;
            Log.i("MultiDeviceAudioRecorder", "ThreadPCMHandle exit.");
        }
    }

    public class AudioRecordThread extends Thread {
        public MediaCodec encoder;

        @Override
        public void run() {
            Log.i("MultiDeviceAudioRecorder", "audioRecorder()");

            if (recorderModel == 0x00) {
                Log.e("MultiDeviceAudioRecorder", "###recorderModel is RECORD_MODE_UNKNOWN");
                Log.i("MultiDeviceAudioRecorder", "audio record exit.");
                return;
            }

            // 内录模式的音频录制
            if (recorderModel == RECORD_MODE_INTERNAL && mediaProjection == null) {
                synchronized (projectionLock) {
                    try {
                        projectionLock.wait(60 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mediaProjection == null) {
                        Log.e("MultiDeviceAudioRecorder", "###mediaProjection is null");
                        Log.i("MultiDeviceAudioRecorder", "audio record exit.");
                        return;
                    }
                }
            }

            try {
                releaseEncoder();
                releaseRecord();
                startRecording();
                resumeRecorder();
                if (AudioRecorder.this.pcmThread == null || AudioRecorder.this.pcmThread.isInterrupted()) {
                    AudioRecorder.this.pcmThread = new PcmHandleThread(this);
                    AudioRecorder.this.pcmThread.start();
                }
                byte[] pcmBuff = new byte[4096];
                int readSize = 0;
                while (!stopped) {
                    int[] pauseState = pauseLock;
                    if (pauseState[0] == 0) {
                        synchronized (pauseLock) {
                            Log.i("MultiDeviceAudioRecorder", "LOCK_PAUSE.wait()");
                            pauseLock.wait();
                            Log.i("MultiDeviceAudioRecorder", "resume recorder: " + (recorderModel == RECORD_MODE_INTERNAL ? "INTERNAL" : "EXTERNAL"));
                        }
                    }
                    // -3表示错误码
                    if (-3 == readSize) {
                        continue;
                    }
                    try {
                        readSize = audioRecord.read(pcmBuff, 0, pcmBuff.length);
                        if (readSize <= 0 || readSize == -3) {
                            break;
                        }
                    } catch (Exception ex) {
                        Log.e("MultiDeviceAudioRecorder", "Read stream failed.", ex);
                        break;
                    }

                    if (AudioRecorder.this.pcmThread.stopped) {
                        throw new Exception("Thread exit");
                    }
                    AudioRecorder.this.pcmThread.pcmQueue.put(Arrays.copyOf(pcmBuff, readSize));
                }
            } catch (Exception ex) {
                Log.e("MultiDeviceAudioRecorder", "###audio record:", ex);
            } finally {
                if (AudioRecorder.this.pcmThread != null) {
                    AudioRecorder.this.pcmThread.stopHandling();
                    AudioRecorder.this.pcmThread = null;
                }
                releaseEncoder();
                releaseRecord();
            }

            Log.i("MultiDeviceAudioRecorder", "audio record exit.");
        }

        @SuppressLint({"NewApi", "MissingPermission"})
        public final void startRecording() {
            if (recorderModel == RECORD_MODE_INTERNAL) {
                if (mediaProjection == null) {
                    Log.e("MultiDeviceAudioRecorder", "### MediaProjection is null.");
                    return;
                }
                try {
                    audioRecord = createPlaybackRecord(AudioRecorder.this, mediaProjection);
                } catch (Exception ex) {
                    Log.e("MultiDeviceAudioRecorder", "createInternalAudioRecord:", ex);
                    return;
                }
            } else {
                // 外录的模式
                int audioSource = MediaRecorder.AudioSource.MIC;
                audioRecord = new AudioRecord(audioSource, AudioRecorder.this.sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
            }
            Log.i("MultiDeviceAudioRecorder", "recorderModel " + (recorderModel == RECORD_MODE_INTERNAL ? "INTERNAL" : "EXTERNAL")
                    + ", mediaProjection " + mediaProjection
                    + ", m_audio_sample_rate:" + AudioRecorder.this.sampleRate
                    + " m_audio_channel:" + AudioFormat.CHANNEL_IN_STEREO
                    + " m_audio_bits:" + AudioFormat.ENCODING_PCM_16BIT
                    + ", originalMinBufferSize " + AudioRecorder.this.minBufferSize);
            // 开始录音
            try {
                audioRecord.startRecording();
            } catch (Exception ex) {
                Log.e("MultiDeviceAudioRecorder", "Failed to start audio record!", ex);
                releaseEncoder();
                releaseRecord();
                Log.w("MultiDeviceAudioRecorder", "Exit audio recorder.");
                return;
            }

            setEncoder(sampleRate, BIT_RATES[1], minBufferSize * 2);
            encoder.start();
        }

        private void setEncoder(int sampleRate, int bitRate, int maxInputSize) {
            try {
                Log.i("MultiDeviceAudioRecorder", "setEncoder: sampleRate " + sampleRate + ", bitRate " + bitRate + ", maxInputSize " + maxInputSize + ".");
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                MediaFormat format = new MediaFormat();
                format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
                format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (IOException e) {
                Log.e("MultiDeviceAudioRecorder", "init encoder", e);
            }
        }

        @SuppressLint("NewApi")
        public void releaseEncoder() {
            if (encoder != null) {
                try {
                    encoder.stop();
                } catch (Exception ex) {
                    Log.i("MultiDeviceAudioRecorder", "stop mediaCodec", ex);
                }
                try {
                    encoder.release();
                } catch (Exception ex) {
                    Log.i("MultiDeviceAudioRecorder", "release mediaCodec", ex);
                } finally {
                    encoder = null;
                }
            }
        }

        @SuppressLint("NewApi")
        public void releaseRecord() {
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (Exception ex) {
                    Log.e("MultiDeviceAudioRecorder", "stop audio recorder", ex);
                }
                try {
                    audioRecord.release();
                } catch (Exception ex) {
                    Log.e("MultiDeviceAudioRecorder", "release audio recorder", ex);
                } finally {
                    audioRecord = null;
                }
            }
        }

    }

    public static AudioRecord createPlaybackRecord(AudioRecorder audioRecorder, MediaProjection mediaProjection) {
        AudioRecord.Builder builder = new AudioRecord.Builder();
        AudioFormat.Builder formatBuilder = new AudioFormat.Builder();
        formatBuilder.setEncoding(AudioFormat.ENCODING_PCM_16BIT);
        formatBuilder.setSampleRate(audioRecorder.sampleRate);
        formatBuilder.setChannelMask(AudioFormat.CHANNEL_IN_STEREO);
        builder.setAudioFormat(formatBuilder.build());

        builder.setBufferSizeInBytes(audioRecorder.minBufferSize * 2);

        AudioPlaybackCaptureConfiguration.Builder captureBuilder = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);
        captureBuilder.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
        captureBuilder.addMatchingUsage(AudioAttributes.USAGE_GAME);
        captureBuilder.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN);
        builder.setAudioPlaybackCaptureConfig(captureBuilder.build());
        return builder.build();
    }
}
