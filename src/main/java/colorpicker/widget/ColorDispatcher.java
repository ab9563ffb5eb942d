/*
 * Keeps the latest colour and sends each change to the registered listeners, in the order they
 * were added.
 */
package colorpicker.widget;

import java.util.ArrayList;
import java.util.List;

public class ColorDispatcher implements ColorHost {
	public int color;
	public List<ColorChangeListener> listeners = new ArrayList<>();

	public void notifyColor(int color, boolean isUser, boolean fromPicker) {
		// The colour is stored before notifying, so a listener that calls getColor sees the new
		// value.
		this.color = color;
		for (ColorChangeListener listener : listeners) {
			listener.onColorChanged(color, isUser, fromPicker);
		}
	}

	@Override
	public void addListener(ColorChangeListener listener) {
		if (listener == null) {
			return;
		}
		// There is no duplicate check: a listener added twice is called twice, and removeListener
		// then drops only one of its entries.
		listeners.add(listener);
	}

	@Override
	public void removeListener(ColorChangeListener listener) {
		if (listener == null) {
			return;
		}
		listeners.remove(listener);
	}

	@Override
	public int getColor() {
		return color;
	}
}
