package com.lornevan.showscreen.floatball;

import android.content.Context;
import android.widget.FrameLayout;

import ui.floatmenu.ScrollHost;

/**
 * The menu of a float ball. FlingRunnable scrolls it while it opens or closes.
 */
public class MenuLayout extends FrameLayout implements ScrollHost {
    /**
     * True while a fling moves the menu.
     */
    public boolean animating;

    /**
     * True while the menu is open.
     */
    public boolean expanded;

    public MenuLayout(Context context) {
        super(context);
    }

    /**
     * Scrolls the menu's content to x, keeping its y.
     */
    public void applyScrollX(int x) {
        scrollTo(x, getScrollY());
    }
}
