/*
 * Steps a Scroller one frame at a time on a ScrollHost, which must be a MenuLayout. While the
 * scroll runs, each run applies the current X and reposts itself. When the scroll ends, the
 * callback is removed and animating is cleared.
 */
package ui.floatmenu;

import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.lornevan.showscreen.floatball.MenuLayout;

import java.util.Objects;

public class FlingRunnable implements Runnable {
    public ScrollHost host;

    public Scroller scroller;

    public int currentX;

    public int currentY;

    public FlingRunnable(ScrollHost host) {
        this.host = host;
        scroller = new Scroller(host.getContext(), new LinearInterpolator());
    }

    @Override
    public void run() {
        if (scroller.computeScrollOffset()) {
            final int x = scroller.getCurrX();
            final int y = scroller.getCurrY();
            ((MenuLayout)host).applyScrollX(x);
            // Reposting drives the next frame; currentX and currentY keep the last applied
            // position.
            host.post(this);
            this.currentX = x;
            this.currentY = y;
        } else {
            host.removeCallbacks(this);
            MenuLayout menu = ((MenuLayout)host);
            menu.animating = false;
            if (!menu.expanded) {
                Objects.requireNonNull((FloatMenuView) menu.getParent());
                throw null;
            }
        }
    }
}
