/*
 * Receives the touch events that ClickThrottle lets through.
 */
package colorpicker.widget;

import android.view.MotionEvent;

public interface TouchListener {
	void onTouch(MotionEvent event);
}
