/*
 * Callback interface with one no-argument method for reporting a single tap-up.
 */
package com.lornevan.source.widget;

public interface ListViewonSingleTapUpListenner {

    void onSingleTapUp();
}
