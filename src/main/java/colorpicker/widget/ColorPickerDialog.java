package colorpicker.widget;

import android.content.Context;
import android.widget.PopupWindow;

import java.util.Locale;

/**
 * Settings and window of the colour popup. ColorPickerClickListener fills a Builder, builds the
 * popup view (top_defaults_view_color_picker_popup) from the values copied here and keeps its
 * window in popupWindow, which the cancel and OK listeners close.
 */
public class ColorPickerDialog {
	public Context context;
	public PopupWindow popupWindow;
	public int initialColor;
	public boolean enableAlpha;
	public String okTitle;
	public String cancelTitle;
	public boolean showIndicator;
	public boolean showValue;

	public ColorPickerDialog(Builder builder) {
		context = builder.context;
		initialColor = builder.initialColor;
		enableAlpha = builder.enableAlpha;
		okTitle = builder.okTitle;
		cancelTitle = builder.cancelTitle;
		showIndicator = builder.showIndicator;
		showValue = builder.showValue;
	}

	/**
	 * Hex text of a colour: #AARRGGBB when alpha can be edited, #RRGGBB otherwise.
	 */
	public String formatColor(int color) {
		return enableAlpha ? String.format(Locale.ROOT, "#%08X", color)
				: String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
	}

	public static class Builder {
		public final Context context;
		public int initialColor;
		public boolean enableAlpha;
		public String okTitle;
		public String cancelTitle;
		public boolean showIndicator;
		public boolean showValue;

		public Builder(Context context) {
			this.context = context;
		}
	}

	/**
	 * Receives the picked colour. Subscribed to the picker view as a ColorChangeListener, it passes
	 * each change on with whether the user made it.
	 */
	public abstract static class ColorEnvelopeListener implements ColorChangeListener {
		public abstract void onColorSelected(int color, boolean fromUser);

		@Override
		public void onColorChanged(int color, boolean isUser, boolean fromPicker) {
			onColorSelected(color, isUser);
		}
	}
}
