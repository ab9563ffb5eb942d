package com.lornevan.source.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lornevan.source.utils.Constants;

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

    /**
     * The stroke under the finger, and where the finger was last taken into it.
     */
    private StrokePath currentPath;
    private float lastX, lastY;
    private int paintSize, paintColor;

    public ScrawlView(Context context) {
        super(context);
        changeSizeColor(getPaintSize(), getPaintColor());
    }

    public ScrawlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        changeSizeColor(getPaintSize(), getPaintColor());
    }

    public ScrawlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        changeSizeColor(getPaintSize(), getPaintColor());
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
                startStroke(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                float aX = Math.abs(x - lastX);
                float aY = Math.abs(y - lastY);
                if (aX >= TOLERANCE || aY >= TOLERANCE) {
                    // A curve through the midpoint smooths the stroke between touch samples.
                    if (currentPath != null) {
                        currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    }
                    lastX = x;
                    lastY = y;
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

    /**
     * Starts a new stroke at the touch point, in the current colour and size, on top of the others.
     */
    private void startStroke(float x, float y) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(paintColor);
        paint.setStrokeWidth(paintSize);
        currentPath = new StrokePath();
        currentPath.paint = paint;
        currentPath.moveTo(x, y);
        strokes.add(currentPath);
        lastX = x;
        lastY = y;
    }

    public final void endStroke() {
        if (currentPath != null) {
            currentPath.lineTo(lastX, lastY);
            currentPath = null;
        }
    }

    /**
     * Removes the last stroke drawn.
     */
    public void cancelLastLine() {
        if (strokes.size() > 0) {
            strokes.remove(strokes.size() - 1);
            invalidate();
        }
    }

    /**
     * Removes every stroke.
     */
    public void clearData() {
        strokes.clear();
        invalidate();
    }

    /**
     * Size and colour of the strokes started from now on; drawn strokes keep theirs.
     */
    public void changeSizeColor(int size, int color) {
        paintSize = size;
        paintColor = color;
    }

    /**
     * The colour chosen in the colour panel (key_paint_color in td_preferences), red by default.
     */
    public int getPaintColor() {
        return getPreferences().getInt("key_paint_color", Constants.PREFERENCES_VALUE_PAINT_COLOR_RED);
    }

    /**
     * The size chosen in the colour panel (key_paint_size in td_preferences), 8 by default.
     */
    public int getPaintSize() {
        return getPreferences().getInt("key_paint_size", Constants.PREFERENCES_VALUE_PAINT_SIZE_SMALL);
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences("td_preferences", Context.MODE_PRIVATE);
    }


    /**
     * Movement in pixels on either axis, compared with >=, before a move counts.
     */
    private static final float TOLERANCE = 4;

}
