package app.projector.settings;

import android.view.View;

import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;

 /**
  * Toggles SOUND_SWITCH with no VIP check, then sends the switch together with SOUND_SELECT.
  */
 class SoundSwitchClickListener implements View.OnClickListener {
    private final SoundSettingsFragment soundFragment;

     SoundSwitchClickListener(SoundSettingsFragment fragment) {
        this.soundFragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The tag is an Integer 0 or 1; a click on 0 switches to 1.
        if ((Integer)soundFragment.soundSwitch.getTag() == 0) {
            soundFragment.soundSwitch.setTag(1);
            soundFragment.soundSwitch.setImageResource(R.drawable.svg_sound_open);
            soundFragment.prefsEditor.putInt("SOUND_SWITCH", 1);
        } else {

            soundFragment.soundSwitch.setTag(0);
            soundFragment.soundSwitch.setImageResource(R.drawable.svg_sound_close);
            soundFragment.prefsEditor.putInt("SOUND_SWITCH", 0);
        }
        soundFragment.prefsEditor.commit();

        // Values are read back after commit, so defaults 0 and 2 apply only if a key is missing.
        // Local connected devices take priority over a remote connection.
        if (soundFragment.activity.hasConnectedDevices()) {
            MainApplication.executor.execute(new SoundOneToOneTask(soundFragment.activity,
                    soundFragment.prefs.getInt("SOUND_SWITCH", 0),
                    soundFragment.prefs.getInt("SOUND_SELECT", 2)));

        } else if (soundFragment.activity.isConnectedToRemoteDevice()) {
            MainApplication.executor.execute(new SoundOneToManyTask(soundFragment.activity,
                    soundFragment.prefs.getInt("SOUND_SWITCH", 0),
                    soundFragment.prefs.getInt("SOUND_SELECT", 2)));
        }
    }
}
