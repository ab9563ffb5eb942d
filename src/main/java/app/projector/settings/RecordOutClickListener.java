/*
 * Selects the second sound source in SoundSettingsFragment: shows the out image, hides the in
 * image and commits SOUND_SELECT = 2 synchronously.
 */
package app.projector.settings;

import android.view.View;

public class RecordOutClickListener implements View.OnClickListener {

    public final SoundSettingsFragment fragment;

    public RecordOutClickListener(SoundSettingsFragment fra) {
        fragment = fra;
    }

    @Override
    public void onClick(View v) {
        fragment.recordInImage.setVisibility(View.INVISIBLE);
        fragment.recordOutImage.setVisibility(View.VISIBLE);
        fragment.prefsEditor.putInt("SOUND_SELECT", 2);
        fragment.prefsEditor.commit();
    }
}
