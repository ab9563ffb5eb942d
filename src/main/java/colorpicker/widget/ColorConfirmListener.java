package colorpicker.widget;

import android.view.View;

import app.projector.settings.DisplaySettingsFragment;
import app.projector.settings.WatermarkSettings.ColorListener;

import com.lornevan.projector_source.R;

import top.defaults.colorpicker.ColorPickerView;

/**
 * 点击监听器: 关闭弹窗，并将选中颜色保存为水印颜色后重新应用水印。
 */
public class ColorConfirmListener implements View.OnClickListener {
	public final ColorPickerDialog dialog;
	public final ColorPickerDialog.OnColorSelectedListener listener;
	public final ColorPickerView picker;

	public ColorConfirmListener(ColorPickerDialog dialog, ColorPickerDialog.OnColorSelectedListener listener, ColorPickerView picker) {
		this.dialog = dialog;
		this.listener = listener;
		this.picker = picker;
	}

	@Override
	public void onClick(View v) {
		// Dismisses even when listener is null; nothing is saved then.
		dialog.dialog.dismiss();
		if (listener != null) {
			int color = picker.getColor();
			// The listener must be a WatermarkSettings.ColorListener, or this throws
			// ClassCastException.
			ColorListener colorListener = (ColorListener) listener;
			colorListener.colorView.setBackgroundColor(color);
			DisplaySettingsFragment fragment = colorListener.settings.fragment;
			fragment.watermarkColor = color;
			fragment.editor.putInt("WATERMARK_COLOR", color);
			// commit() must come before applyWatermark, which rereads WATERMARK_COLOR from
			// preferences.
			colorListener.settings.fragment.editor.commit();
			// soundFragment and nameFragment are the same settings.fragment instance.
			DisplaySettingsFragment soundFragment = colorListener.settings.fragment;
			int soundSwitch = soundFragment.preferences.getInt("SOUND_SWITCH", 1);
			DisplaySettingsFragment nameFragment = colorListener.settings.fragment;
			// SOUND_SWITCH defaults to 1; a missing WATERMARK_NAME falls back to the default name
			// resource.
			DisplaySettingsFragment.applyWatermark(soundFragment, soundSwitch,
					nameFragment.preferences.getString("WATERMARK_NAME", nameFragment.getString(R.string.text_default_watermark_name)),
					colorListener.settings.fragment.preferences.getInt("WATERMARK_COLOR", -2500135));
		}
	}
}
