/*
 * Saves the watermark name on every text change and sends it, with the stored switch and color,
 * through applyWatermark.
 */
package app.projector.settings;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.lornevan.projector_source.R;

class WatermarkTextWatcher implements TextWatcher {
    private final DisplaySettingsFragment display;

    WatermarkTextWatcher(DisplaySettingsFragment display) {
        this.display = display;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An empty field stores the empty string, so the read below returns that string rather
        // than the default name, which applies only when the key is missing.
        if (!TextUtils.isEmpty(s)) {
            display.prefsEditor.putString("WATERMARK_NAME", s.toString());
        } else {
            display.prefsEditor.putString("WATERMARK_NAME", "".toString());
        }
        // Each keystroke commits synchronously and queues its own background task.
        display.prefsEditor.commit();

        DisplaySettingsFragment.applyWatermark(display,
                display.prefs.getInt("WATERMARK_SWITCH", 1),
                display.prefs.getString("WATERMARK_NAME", display.getString(R.string.text_default_watermark_name)),
                display.prefs.getInt("WATERMARK_COLOR", 0xFFD9D9D9));
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
