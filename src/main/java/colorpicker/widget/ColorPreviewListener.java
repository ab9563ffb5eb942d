/*
 * Mirrors each colour change onto a preview swatch and a hex label, each only when the dialog's
 * matching flag is set.
 */
package colorpicker.widget;

import android.view.View;
import android.widget.TextView;

/**
 * 颜色变化监听器: 同步预览色块背景与颜色文本。
 */
public class ColorPreviewListener implements ColorChangeListener {
	public final ColorPickerDialog dialog;
	public final View swatch;
	public final TextView hexText;

	public ColorPreviewListener(ColorPickerDialog dialog, View swatch, TextView hexText) {
		this.dialog = dialog;
		this.swatch = swatch;
		this.hexText = hexText;
	}

	@Override
	public void onColorChanged(int color, boolean isUser, boolean fromPicker) {
		// The flags are read on every change, so toggling them affects the next update. isUser and
		// fromPicker are ignored.
		if (dialog.showIndicator) {
			swatch.setBackgroundColor(color);
		}
		if (dialog.showValue) {
			hexText.setText(dialog.formatColor(color));
		}
	}
}
