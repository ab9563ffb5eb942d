package com.lornevan.source.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Freehand drawing surface that holds its strokes and draws them on each redraw.
 */
public class ScrawlView extends View {
    /**
     * Drawn in list order, so later strokes cover earlier ones, each with its own paint.
     */
    public ArrayList<StrokePath> strokes = new ArrayList<StrokePath>();

    /**
     * A path paired with the paint it is drawn with, so strokes can differ in color and width.
     */
    public class StrokePath extends Path {
        public Paint paint;
    }


    public ScrawlView(Context context, AttributeSet attrs) {
        super(context);
    }

    public ScrawlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(0);/* 0X00000000 */
        for (int i = 0, len = strokes.size(); i < len; i++) {
            canvas.drawPath(strokes.get(i), strokes.get(i).paint);
        }

        super.onDraw(canvas);
    }

    ;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                throw null;
            case MotionEvent.ACTION_MOVE:
                float aX = Math.abs(x - 0.0F);
                float aY = Math.abs(y - 0.0F);
                if (aX >= TOLERANCE || aY >= TOLERANCE) {
                    throw null;
                }
                break;
            case MotionEvent.ACTION_UP:
                endStroke();
                break;
            // Returns before invalidate(), so these actions trigger no redraw.
            default:
                // other actions are consumed without redrawing
                return true;
        }
        invalidate();
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    ;

    public final void endStroke() {
        throw null;
    }

    public int getPaintColor() {
        throw null;
    }

    public int getPaintSize() {
        throw null;
    }


    /**
     * Movement in pixels on either axis, compared with >=, before a move counts.
     */
    private static final float TOLERANCE = 4;

}
