/*
 * Manages a full-screen transparent overlay window that holds a ScrawlView for drawing over other
 * content. The window parameters, layout and ScrawlView are built on the first show(), which also
 * attaches them. Later show() calls apply the paint size and colour from the FloatControl and
 * re-attach the same layout, and hide() detaches it. The show flag keeps attaching and detaching
 * paired and is the only state compared by equals and hashCode. The line-cancelling methods
 * forward to the ScrawlView and do nothing before it exists.
 */
package com.lornevan.source.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * 辅助手写类
 *
 */
public class FloatCanvas {
    Activity activity;
    RelativeLayout floatCanvasReLayout;
    boolean show;
    WindowManager.LayoutParams wmParams;
    FloatControl floatControl;
    ScrawlView scrawlView;

    public FloatCanvas(Activity activity, FloatControl floatControl) {
        this.activity = activity;
        this.floatControl = floatControl;
    }

    /**
     * Attaches the new layout right away and does not set show, so show() is the caller that keeps
     * the flag in step with the window.
     */
    public void creatFloatCanvas() {
        // 变量声明 - 此处为全局变量
        wmParams = new WindowManager.LayoutParams();
        WindowManager mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
// 设置LayoutParams(全局变量）相关参数
        if (Build.VERSION.SDK_INT >= 19) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else if (Build.VERSION.SDK_INT > 24) { //24以上用TYPE_PHONE
                wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else { //19至24用TYPE_TOAST
                wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            }
        } else { //19以下用TYPE_PHONE
            wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        wmParams.format = PixelFormat.RGBA_8888; // 设置图片格式，效果为背景透明
// 设置Window flag
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT; // 设置悬浮窗口长宽数据
        wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        floatCanvasReLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams relatLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        floatCanvasReLayout.setLayoutParams(relatLayoutParams);
        floatCanvasReLayout.setBackgroundColor(Color.TRANSPARENT);
        scrawlView = new ScrawlView(activity);
        floatCanvasReLayout.addView(scrawlView, relatLayoutParams);
// 显示悬浮画布
        mWindowManager.addView(floatCanvasReLayout, wmParams);
    }

    /**
     * 取消上一条线
     */
    public void cancelLastLine() {
        // scrawlView is null until the first show(), so this and cancelAllLine do nothing before
        // then.
        if (scrawlView != null) {
            scrawlView.cancelLastLine();
        }
    }

    /**
     * 取消所有线
     */
    public void cancelAllLine() {
        if (scrawlView != null) {
            scrawlView.clearData();
        }
    }

    /**
     * 显示辅助绘图
     */
    public void show() {
        if (!show) {
            show = true;
            if (floatCanvasReLayout == null) {
                creatFloatCanvas();
            } else {
                // The same ScrawlView, layout and wmParams are reused on each later show; only
                // size and colour are set again, read from floatControl.
                scrawlView.changeSizeColor(floatControl.getFloatColorAndSize().getPaintSize(), floatControl.getFloatColorAndSize().getPaintColor());
                WindowManager mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                mWindowManager.addView(floatCanvasReLayout, wmParams);
            }
        }
    }

    /**
     * 隐藏辅助绘图
     */
    public void hide() {
        if (show) {
            show = false;
            if (floatCanvasReLayout != null) {
                WindowManager mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                mWindowManager.removeView(floatCanvasReLayout);
            }
        }
    }

    /**
     * Only show is hashed: true gives 31 + 1231 = 1262 and false gives 1268, matching equals,
     * which treats any two canvases in the same show state as equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (show ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FloatCanvas other = (FloatCanvas) obj;
        if (show != other.show)
            return false;
        return true;
    }

    public boolean isShow() {
        return show;
    }

}
