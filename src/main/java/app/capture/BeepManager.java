package app.capture;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.lornevan.projector_source.R;

/**
 * What CaptureHandler does on a decoded code: play the beep (NEED_BEEP, and only when the ringer
 * is in normal mode) and vibrate (NEED_VIBRATION). CaptureHandler locks on this object while it
 * reads it.
 */
public final class BeepManager {

  public final Context context;
  public boolean playBeep;
  public boolean vibrate;
  public MediaPlayer mediaPlayer;

  public BeepManager(Activity activity, Bundle settings) {
    context = activity;
    activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    boolean wantBeep = settings != null && settings.getBoolean("NEED_BEEP", false);
    vibrate = settings != null && settings.getBoolean("NEED_VIBRATION", false);
    AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    playBeep = wantBeep && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    if (playBeep) {
      // null when the sound cannot be prepared; CaptureHandler then only vibrates.
      mediaPlayer = MediaPlayer.create(activity, R.raw.beep);
    }
  }

  public synchronized void close() {
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

}
