/*
 * Read access to a current colour, plus registration of listeners for its changes.
 */
package colorpicker.widget;

public interface ColorHost {
	int getColor();

	void addListener(ColorChangeListener listener);

	void removeListener(ColorChangeListener listener);
}
