package com.lornevan.source.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The float ball's scrawl: strokes in the colour and size chosen in the panel, and the tool bar's undo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrawlTest {

    @Test
    public void strokesTakeTheChosenColourAndSizeAndUndoRemovesTheLast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FloatControl control = FloatControl.getInstance(activity);
        FloatColorAndSizeInterface panel = control.getFloatColorAndSize();
        panel.paintColorGreen.performClick();
        panel.paintSizeBig.performClick();
        control.showFloatButton(); // paint mode: the canvas comes up with the chosen brush

        ScrawlView scrawl = control.getFloatCanvas().scrawlView;
        swipe(scrawl, 100);
        assertEquals(1, scrawl.strokes.size());
        assertEquals(18f, scrawl.strokes.get(0).paint.getStrokeWidth(), 0f);
        assertEquals(0xFF00FF00, pixel(scrawl, 100, 100));

        control.showInterfaceOfColorSize(); // the panel hides the canvas; a new brush applies when it returns
        panel.paintColorRed.performClick();
        panel.paintSizeSmall.performClick();
        control.showFloatButton();
        swipe(scrawl, 150);
        assertEquals(2, scrawl.strokes.size());
        assertEquals(8f, scrawl.strokes.get(1).paint.getStrokeWidth(), 0f);
        assertEquals(0xFFFF0000, pixel(scrawl, 100, 150));

        control.getFloatSettingInterface().imgTopBack.performClick(); // undo
        assertEquals(1, scrawl.strokes.size());
        assertEquals(0, pixel(scrawl, 100, 150));
        assertEquals(0xFF00FF00, pixel(scrawl, 100, 100));
    }

    private static void swipe(View view, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int x = 40; x <= 180; x += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 180, y, 0));
    }

    private static int pixel(View view, int x, int y) {
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }
}
