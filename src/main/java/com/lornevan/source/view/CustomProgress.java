/*
 * Draws a fixed dial decoration near the bottom-left corner of the screen: three filled concentric
 * circles (white, grey, white) centered at (100, screen height − 100), plus two light lines
 * between the outer and grey circles at fixed angles. Sizes come from the full display width read
 * in each onDraw, not from the view's own size, and pointOnCircle turns a radius and angle into
 * the line endpoints.
 */
package com.lornevan.source.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public class CustomProgress extends View {

    public Paint paint = new Paint();

    /**
     * Applied to the paint before drawing; it sets the width of the two lines, while the circles
     * are filled.
     */
    public int strokeWidth = 3;

    public CustomProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        // Screen metrics are read on every draw, so the dial follows the display width even if the
        // view is sized differently.
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics displayMetrics = new DisplayMetrics();

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        int widthPixels = displayMetrics.widthPixels;

        int heightPixels = displayMetrics.heightPixels;

        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.FILL);

        paint.setStrokeWidth(strokeWidth);

        // Passed as a radius: half the width minus two 40dp steps, rounded. For a 1080-pixel-wide
        // screen at density 3 the step is (int)(120 + 0.5) = 120, so this is 540 − 240 = 300.
        int grey_diameter = widthPixels / 2 - (int) (40 * getContext().getResources().getDisplayMetrics().density + 0.5f) * 2;

        // One more 40dp step comes off; with the same numbers this is 540 − 360 = 180.
        int white_diameter = widthPixels / 2 - (int) (40 * getContext().getResources().getDisplayMetrics().density + 0.5f) * 3;

        // The outer circle's extra 40 is raw pixels, not dp, so at 1080 wide its radius is 580.
        // Circles are drawn largest first so each smaller one paints over the middle of the one
        // before.
        paint.setColor(Color.WHITE);
        //大圈
        canvas.drawCircle(100, heightPixels - 100, widthPixels / 2 + 40, paint);

        paint.setColor(Color.GRAY);
        //中圈
        canvas.drawCircle(100, heightPixels - 100, grey_diameter, paint);
        //小圈
        paint.setColor(Color.WHITE);

        canvas.drawCircle(100, heightPixels - 100, white_diameter, paint);
        //秒格线
        paint.setColor(Color.parseColor("#e9e5de"));
        // Each line runs from half the screen width out from the center to 30 pixels past the grey
        // circle's edge, e.g. from radius 540 in to radius 330.
        Map<String, Float> start_large_map = pointOnCircle(100, heightPixels - 100, widthPixels / 2, 5.672320068981571);

        Map<String, Float> start_small_map = pointOnCircle(100, heightPixels - 100, grey_diameter + 30, 5.672320068981571);

        canvas.drawLine(start_large_map.get("x"), start_large_map.get("y"), start_small_map.get("x"), start_small_map.get("y"), paint);

        paint.setColor(Color.parseColor("#e9e5de"));

        Map<String, Float> end_large_map = pointOnCircle(100, heightPixels - 100, widthPixels / 2, 5.061454830783555);

        Map<String, Float> end_small_map = pointOnCircle(100, heightPixels - 100, grey_diameter + 30, 5.061454830783555);

        canvas.drawLine(end_large_map.get("x"), end_large_map.get("y"), end_small_map.get("x"), end_small_map.get("y"), paint);
    }

    /**
     * Adds radius·cos and radius·sin of an angle in radians to the center; since canvas y grows
     * downward, larger angles turn clockwise on screen. With center (100, 1900), radius 540 and
     * angle 0 it returns x 640, y 1900, under the keys "x" and "y".
     */
    public Map<String, Float> pointOnCircle(float center_x, float center_y, float radius, double angle) {

        Map<String, Float> map = new HashMap<String, Float>();

        float x = center_x + (float) (radius * Math.cos(angle));

        float y = center_y + (float) (radius * Math.sin(angle));

        map.put("x", x);

        map.put("y", y);

        return map;
    }
}
