/*
 * Toggles sound on or off based on the state stored in the switch's tag and saves it as
 * SOUND_SWITCH. It then sends both SOUND_SWITCH and SOUND_SELECT on a background task to local
 * devices or to a remote device.
 */
package app.projector.settings;

import android.view.View;

import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;

 class SoundSwitchClickListener implements View.OnClickListener {
    private final SoundSettingsFragment soundFragment;

     SoundSwitchClickListener(SoundSettingsFragment fragment) {
        this.soundFragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // There is no VIP check here, unlike the watermark switch; the tag must already hold an
        // Integer, or unboxing throws.
        if ((Integer)soundFragment.soundSwitch.getTag() == 0) {
            soundFragment.soundSwitch.setTag(1);
            soundFragment.soundSwitch.setImageResource(R.drawable.svg_sound_open);
            soundFragment.prefsEditor.putInt("SOUND_SWITCH", 1);
        } else {

            soundFragment.soundSwitch.setTag(0);
            soundFragment.soundSwitch.setImageResource(R.drawable.svg_sound_close);
            soundFragment.prefsEditor.putInt("SOUND_SWITCH", 0);
        }
        // One commit covers both branches and must come before the reads below.
        soundFragment.prefsEditor.commit();

        // Values are read back after commit, so defaults 0 and 2 apply only if a key is missing.
        // Local connected devices (one-to-many) take priority over a remote connection (1:1).
        if (soundFragment.activity.hasConnectedDevices()) {
            MainApplication.threadPool.execute(new SoundConfigTask(soundFragment.activity,
                    soundFragment.prefs.getInt("SOUND_SWITCH", 0),
                    soundFragment.prefs.getInt("SOUND_SELECT", 2)));

        } else if (soundFragment.activity.isConnectedToRemoteDevice()) {
            MainApplication.threadPool.execute(new OneToOneConnectTask(soundFragment.activity,
                    soundFragment.prefs.getInt("SOUND_SWITCH", 0),
                    soundFragment.prefs.getInt("SOUND_SELECT", 2)));
        }
    }
}
