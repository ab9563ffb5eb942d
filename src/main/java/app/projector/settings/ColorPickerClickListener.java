/*
 * Opens a color picker popup for the watermark color when a VIP user taps the color button,
 * building the popup by hand from the ColorPickerDialog's settings. Each color change made by the
 * user is written to the button, to the fragment's watermarkColor, to the WATERMARK_COLOR
 * preference and, through DisplaySettingsFragment.applyWatermark, to any connected device. Cancel
 * brings back the color that was set when the popup opened. A preview listener keeps the indicator
 * and the hex text in step with the picker.
 */
package app.projector.settings;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lornevan.projector_source.R;

import colorpicker.widget.ColorConfirmListener;
import colorpicker.widget.ColorPickerDialog;
import colorpicker.widget.ColorPreviewListener;
import colorpicker.widget.DismissClickListener;

import top.defaults.colorpicker.ColorPickerView;

class ColorPickerClickListener implements View.OnClickListener {
    private final DisplaySettingsFragment display;

    ColorPickerClickListener(DisplaySettingsFragment display) {
        this.display = display;
    }

    @Override
    public void onClick(final View v) {
        // Non-VIP users get a toast and no popup.
        if(display.vipLevel != 2) {
            display.activity.showToast(display.getString(R.string.text_vip_function));
            return;
        }
        ColorPickerDialog.Builder builder = new ColorPickerDialog.Builder(display.getContext());
        // Captured before any change, so that cancel can restore it.
        final int previousColor = display.watermarkColor;
        builder.initialColor = display.watermarkColor;
        builder.enableAlpha = false;
        builder.okTitle = display.getString(R.string.text_game_download_confirm);
        builder.cancelTitle = display.getString(R.string.text_game_download_cancel);
        builder.showIndicator = true;
        builder.showValue = true;
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(builder);

        // One listener serves live changes, confirm and cancel, so all three paths save and send
        // the color the same way.
        final ColorPickerDialog.ColorEnvelopeListener listener = new ColorPickerDialog.ColorEnvelopeListener() {
            @Override
            public void onColorSelected(int color, boolean fromUser) {
                if (!fromUser) return; // 过滤掉程序自身执行产生的事件

                display.colorButton.setBackgroundColor(color);
                display.watermarkColor = color;
                display.prefsEditor.putInt("WATERMARK_COLOR", color).commit();

                // The switch and the name are read back from prefs rather than from the widgets,
                // so the color goes out with the last committed values.
                DisplaySettingsFragment.applyWatermark(display,
                        display.prefs.getInt("WATERMARK_SWITCH", 1),
                        display.prefs.getString("WATERMARK_NAME", display.getString(R.string.text_default_watermark_name)),
                        color);
            }
        };

        // If the inflater service is unavailable, the method ends without showing anything.
        LayoutInflater inflater = (LayoutInflater) colorPickerDialog.context.getSystemService("layout_inflater");
        if (inflater != null) {
            View popupView = inflater.inflate(R.layout.top_defaults_view_color_picker_popup, null);
            ColorPickerView colorPickerView = (ColorPickerView) popupView.findViewById(R.id.colorPickerView);
            colorPickerDialog.popupWindow = new PopupWindow(popupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            colorPickerDialog.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            colorPickerDialog.popupWindow.setOutsideTouchable(true);
            colorPickerView.setInitialColor(colorPickerDialog.initialColor);
            colorPickerView.setEnabledBrightness(true);
            colorPickerView.setEnabledAlpha(colorPickerDialog.enableAlpha);
            // With false, color events are not held back until the finger lifts, so the watermark
            // is saved and sent repeatedly while the user drags.
            colorPickerView.setOnlyUpdateOnTouchEventUp(false);
            colorPickerView.subscribe(listener);

            TextView cancelButton = (TextView) popupView.findViewById(R.id.cancel);
            cancelButton.setText(colorPickerDialog.cancelTitle);
            final View.OnClickListener dismissListener = new DismissClickListener(colorPickerDialog);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Replays the opening color with fromUser true so that it passes the filter
                    // above; this is skipped when nothing changed, which avoids a needless commit
                    // and device update.
                    if (display.watermarkColor != previousColor) {
                        listener.onColorSelected(previousColor, true);
                    }
                    dismissListener.onClick(view);
                }
            });
            TextView okButton = (TextView) popupView.findViewById(R.id.ok);
            okButton.setText(colorPickerDialog.okTitle);
            // Confirm gets the same listener plus the picker view.
            okButton.setOnClickListener(new ColorConfirmListener(colorPickerDialog, listener, colorPickerView));

            View colorIndicator = popupView.findViewById(R.id.colorIndicator);
            TextView colorHex = (TextView) popupView.findViewById(R.id.colorHex);
            colorIndicator.setVisibility(colorPickerDialog.showIndicator ? View.VISIBLE : View.GONE);
            colorHex.setVisibility(colorPickerDialog.showValue ? View.VISIBLE : View.GONE);
            if (colorPickerDialog.showIndicator) {
                colorIndicator.setBackgroundColor(colorPickerDialog.initialColor);
            }
            if (colorPickerDialog.showValue) {
                colorHex.setText(colorPickerDialog.formatColor(colorPickerDialog.initialColor));
            }
            ColorPreviewListener previewListener = new ColorPreviewListener(colorPickerDialog, colorIndicator, colorHex);
            colorPickerView.subscribe(previewListener);

            colorPickerDialog.popupWindow.setElevation(10.0F);
            colorPickerDialog.popupWindow.setAnimationStyle(R.style.TopDefaultsViewColorPickerPopupAnimation);
            // Falls back to the popup's own view when the clicked view is null.
            View anchor = v == null ? popupView : v;
            colorPickerDialog.popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        }
    }
}
