/*
 * Toggles the watermark on or off based on the switch's tag, saves WATERMARK_SWITCH and sends the
 * change together with the stored name and color.
 */
package app.projector.settings;

import android.view.View;

import com.lornevan.projector_source.R;

class SoundSwitchListener implements View.OnClickListener {
    private final DisplaySettingsFragment display;

    SoundSwitchListener(DisplaySettingsFragment display) {
        this.display = display;
    }

    @Override
    public void onClick(View v) {
        int toggleValue;
        if ((Integer) display.soundSwitch.getTag() == 0) {
            display.soundSwitch.setTag(1);
            display.soundSwitch.setImageResource(R.drawable.svg_sound_open);
            toggleValue = 1;
        } else {
            // Any user may turn the watermark on, but turning it off needs VIP; the early return
            // leaves the tag, the image and the prefs unchanged.
            if(display.vipLevel != 2) {
                display.activity.showToast(display.getString(R.string.text_vip_function));
                return;
            }
            display.soundSwitch.setTag(0);
            display.soundSwitch.setImageResource(R.drawable.svg_sound_close);
            toggleValue = 0;
        }

        display.prefsEditor.putInt("WATERMARK_SWITCH", toggleValue).commit();

        // toggleValue is passed directly, while the name and color come from prefs and fall back
        // to the same defaults that onCreateView uses.
        DisplaySettingsFragment.applyWatermark(display, toggleValue,
                display.prefs.getString("WATERMARK_NAME", display.getString(R.string.text_default_watermark_name)),
                display.prefs.getInt("WATERMARK_COLOR", 0xFFD9D9D9));
    }
}
