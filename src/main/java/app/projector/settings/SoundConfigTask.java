package app.projector.settings;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import com.app.host.media.SoundRecorder;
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
                SoundRecorder recorder = SoundRecorder.getInstance(activity.app);
                recorder.recorderMode = value;
                // Minimum buffer size for stereo 16-bit PCM at the recorder's sample rate. It is
                // negative if the format is unsupported, and it is set before startRecord2 so the
                // new value is used.
                recorder.bufferSize = AudioRecord.getMinBufferSize(recorder.sampleRate,
                        AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                SoundRecorder.getInstance(activity.app).startRecord2();
            } else {
                TcpConnectionManager.getInstance(activity.app).stopSoundThreads();
                SoundRecorder.getInstance(activity.app).stopRecord2();
            }
        } catch (Exception e) {
            Log.e("ActivitySetting", "handleSoundConfigOneToMore:", e);
        }
    }
}
