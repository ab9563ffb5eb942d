package com.lornevan.virtualdisplay;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Plays a steady sine tone on the media stream. Each play() writes one 100 ms piece of the tone and
 * returns once the track has taken it, so calling it in a loop keeps the tone going.
 */
public class AudioTrackManager {
    private static final String TAG = "AudioTrackManager";
    private static final int SAMPLE_RATE = 8000;
    private static final int PIECE_MS = 100;

    private volatile AudioTrack audioTrack;
    private short[] tone;

    /**
     * @param frequency the tone in Hz
     */
    public void initialization(int frequency) {
        tone = new short[SAMPLE_RATE * PIECE_MS / 1000];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 0.8 * Short.MAX_VALUE);
        }
        int minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, tone.length * 2), AudioTrack.MODE_STREAM);
    }

    public void play() {
        AudioTrack track = audioTrack;
        if (track == null) {
            return;
        }
        try {
            if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                track.play();
            }
            track.write(tone, 0, tone.length);
        } catch (IllegalStateException e) {
            Log.w(TAG, "play tone", e);
        }
    }

    public void stop() {
        AudioTrack track = audioTrack;
        audioTrack = null;
        if (track != null) {
            try {
                track.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "stop tone", e);
            }
            track.release();
        }
    }
}
