/*
 * Unlocks the read-only watermark name field for VIP users and gives it focus; other users get a
 * toast.
 */
package app.projector.settings;

import android.view.View;

import com.lornevan.projector_source.R;

class WatermarkEditListener implements View.OnClickListener {
    private final DisplaySettingsFragment display;

    WatermarkEditListener(DisplaySettingsFragment display) {
        this.display = display;
    }

    @Override
    public void onClick(View v) {
        if(display.vipLevel != 2) {
            display.activity.showToast(display.getString(R.string.text_vip_function));

        } else if(!display.watermarkEdit.isEnabled()) {
            display.watermarkEdit.setEnabled(true);
            display.watermarkEdit.requestFocus();
        }
    }
}
