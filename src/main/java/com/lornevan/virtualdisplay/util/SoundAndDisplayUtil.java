package com.lornevan.virtualdisplay.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * Reads and sets the media (STREAM_MUSIC) volume.
 */
public class SoundAndDisplayUtil {
    private final AudioManager audioManager;

    public SoundAndDisplayUtil(AudioManager audioManager, Context context) {
        this.audioManager = audioManager;
    }

    public int getMedia() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxMedia() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void setMediaValue(int value) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
    }
}
