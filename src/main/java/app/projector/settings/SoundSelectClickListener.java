/*
 * Selects sound source 1 when the fragment's mode is 2, showing recordInImage and hiding
 * recordOutImage; any other mode gets a toast.
 */
package app.projector.settings;

import android.view.View;

import com.lornevan.projector_source.R;

 class SoundSelectClickListener implements View.OnClickListener {
    private final SoundSettingsFragment soundFragment;

     SoundSelectClickListener(SoundSettingsFragment fragment) {
        this.soundFragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if(soundFragment.mode != 2) {
            soundFragment.activity.showToast(soundFragment.getString(R.string.text_vip_function));

        } else {
            soundFragment.recordInImage.setVisibility(View.VISIBLE);
            soundFragment.recordOutImage.setVisibility(View.INVISIBLE);
            // Only saved here; the value reaches devices the next time SoundSwitchClickListener
            // reads SOUND_SELECT.
            soundFragment.prefsEditor.putInt("SOUND_SELECT", 1).commit();
        }
    }
}
