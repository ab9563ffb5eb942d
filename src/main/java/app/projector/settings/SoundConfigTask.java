package app.projector.settings;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import app.recorder.AudioRecorder;
import app.connection.tcp.TcpConnectionManager;
import com.lornevan.showscreen.activity.ActivitySetting;

/**
 * Sends mode over TCP. Mode 1 waits 1 s, starts the sound threads and recording; any other mode
 * stops both.
 */
public class SoundConfigTask implements Runnable {

    public final ActivitySetting activity;
    public final int mode;
    public final int value;

    public SoundConfigTask(ActivitySetting act, int data, int val) {
        activity = act;
        mode = data;
        value = val;
    }

    @Override
    public void run() {
        try {
            TcpConnectionManager.getInstance(activity.app).sendInt(mode);
            if (mode == 1) {
                Thread.sleep(1000);
                TcpConnectionManager.getInstance(activity.app).startSoundThreads();
                AudioRecorder recorder = AudioRecorder.getInstance(activity.app);
                recorder.recorderModel = value;
                // Minimum buffer size for stereo 16-bit PCM at the recorder's sample rate. It is
                // negative if the format is unsupported, and it is set before startRecord so the
                // new value is used.
                recorder.minBufferSize = AudioRecord.getMinBufferSize(recorder.sampleRate,
                        AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                AudioRecorder.getInstance(activity.app).startRecord();
            } else {
                TcpConnectionManager.getInstance(activity.app).stopSoundThreads();
                AudioRecorder.getInstance(activity.app).stopRecord();
            }
        } catch (Exception e) {
            Log.e("ActivitySetting", "handleSoundConfigOneToMore:", e);
        }
    }
}
