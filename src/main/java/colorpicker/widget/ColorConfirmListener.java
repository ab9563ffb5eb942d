package colorpicker.widget;

import android.view.View;

import top.defaults.colorpicker.ColorPickerView;

/**
 * 点击监听器: 关闭弹窗，并将选中颜色保存为水印颜色后重新应用水印。
 */
public class ColorConfirmListener implements View.OnClickListener {
	public final ColorPickerDialog dialog;
	public final ColorPickerDialog.ColorEnvelopeListener listener;
	public final ColorPickerView picker;

	public ColorConfirmListener(ColorPickerDialog dialog, ColorPickerDialog.ColorEnvelopeListener listener, ColorPickerView picker) {
		this.dialog = dialog;
		this.listener = listener;
		this.picker = picker;
	}

	@Override
	public void onClick(View v) {
		// Dismisses even when listener is null; nothing is saved then.
		dialog.popupWindow.dismiss();
		if (listener != null) {
			int color = picker.getColor();
			// The listener is DisplaySettingsFragment's (ColorPickerClickListener): it paints the
			// colour button, commits WATERMARK_COLOR and applies the watermark with the stored
			// WATERMARK_SWITCH and WATERMARK_NAME.
			listener.onColorSelected(color, true);
		}
	}
}
