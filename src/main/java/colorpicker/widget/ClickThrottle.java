/*
 * Passes a touch event to its listener only when more than minIntervalMs milliseconds have passed
 * since the last event it passed on. Dropped events do not reset the timer.
 */
package colorpicker.widget;

import android.view.MotionEvent;

/**
 * 简单的触摸事件节流器：
 * - 通过 minIntervalMs 控制两次事件之间的最小间隔
 * - 符合调用条件时才把事件转发给回调
 */
public class ClickThrottle {

    public ClickThrottle(TouchListener listener) {
        this.minIntervalMs = 16; // 约 60fps 一帧
        this.listener = listener;
    }

    public long lastClickTime = 0;
    public int minIntervalMs = 16;

    public void dispatch(MotionEvent event) {
        if (listener == null) {
            return;
        }

        long nowTime = System.currentTimeMillis();
        long intervalTime = nowTime - lastClickTime;
        // An equal gap counts as too soon: with 16, an event 16 ms later is dropped and one 17 ms
        // later passes. Because lastClickTime starts at 0, the first event always gets through.
        if (intervalTime <= minIntervalMs) {
            return;
        }
        lastClickTime = nowTime;

        listener.onTouch(event);
    }

    public TouchListener listener;
}
