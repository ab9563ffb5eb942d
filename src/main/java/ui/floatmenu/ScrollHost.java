/*
 * Posting, callback removal and a Context: the view calls FlingRunnable uses.
 */
package ui.floatmenu;

import android.content.Context;

public interface ScrollHost {

	boolean post(Runnable runnable);

	boolean removeCallbacks(Runnable runnable);

	Context getContext();
}
