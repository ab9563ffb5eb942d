/*
 * A FrameLayout whose touch handler consumes ACTION_UP, ACTION_CANCEL and ACTION_OUTSIDE (1, 3 and
 * 4) itself and leaves every other action to the default handling.
 */
package ui.floatmenu;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.lornevan.showscreen.floatball.MenuLayout;

public class FloatMenuView extends FrameLayout {

    public int getSize() {
        return 0;
    }

    public MenuLayout getmMenuLayout() {
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int i = event.getAction();
        event.getRawX();
        event.getRawY();
        if (i == 1 || i == 3 || i == 4) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    protected FloatMenuView() {
        super(null);
    }
}
