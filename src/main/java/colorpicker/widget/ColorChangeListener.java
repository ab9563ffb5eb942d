/*
 * Callback that receives each new colour, with flags telling where the change came from.
 */
package colorpicker.widget;

public interface ColorChangeListener {
	void onColorChanged(int color, boolean isUser, boolean fromPicker);
}
