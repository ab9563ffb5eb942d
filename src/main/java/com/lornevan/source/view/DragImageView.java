/*
 * An image view that pans and pinch-zooms by moving its own frame inside its parent rather than by
 * transforming the drawn image. A GestureDetector handles one-finger drags, taps and long presses,
 * while onTouchEvent switches into pinch mode when a second finger lands and back out when a
 * finger lifts. Zooming resizes the frame about its center and records, per axis, whether the
 * frame now covers the whole screen. Dragging is allowed only along such axes and is clamped so no
 * edge comes inside the screen, and the hosting pager is told whether to leave drags to the image.
 * The screen size setters and setImageBitmap must run first, since the clamps and the zoom limit
 * read those fields.
 */
package com.lornevan.source.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lornevan.source.adapter.MyViewPager;

public class DragImageView extends ImageView {

    // 触摸模式：1点，2拖动，3手势缩放
    public int mode = 1;
    /**
     * Raw screen coordinates of the previous drag event; the next frame position is computed from
     * these.
     */
    public int lastRawX, lastRawY;
    public int screenWidth, screenHeight;
    public View.OnClickListener clickListener;
    public View.OnLongClickListener longClickListener;
    public int imageWidth, imageHeight;
    public GestureDetector gestureDetector;
    /**
     * True while the frame spans the whole screen height, and vertical drags are allowed only
     * then; isControl_H plays the same role for width.
     */
    public boolean isControl_V = false;
    public boolean isControl_H = false;
    /**
     * Five times the bitmap width; zooming in stops once the view is wider than this. It stays 0
     * until setImageBitmap runs, so no zoom-in happens before then.
     */
    public int maxWidth;
    public int touchOffsetX;
    public int touchOffsetY;
    /**
     * Finger spacing at the last applied zoom step; pinch ratios are measured against it.
     */
    public float lastDistance;
    public MyViewPager viewPager;

    /**
     * A page of viewPager: while the image is zoomed past the screen, the pager leaves the drags to
     * it.
     */
    public DragImageView(Context context, MyViewPager viewPager) {
        this(context, (AttributeSet) null);
        this.viewPager = viewPager;
    }

    public DragImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(
            new GestureDetector.SimpleOnGestureListener() {
                @Override public boolean onDown( MotionEvent e) {
                        // Every first touch starts in drag mode; onTouchEvent switches to pinch
                        // mode when a second pointer arrives.
                        mode = 2;

                        lastRawX = (int) e.getRawX();
                        lastRawY = (int) e.getRawY();
                    // touchOffsetX is the touch position inside the view, so subtracting it from
                    // the raw x gives where the left edge should sit.
                    touchOffsetX = (int) (e.getX());
                    touchOffsetY = lastRawY - getTop();



                    return false;
                }
                @Override public boolean onScroll( MotionEvent e1,  MotionEvent e2, float distanceX, float distanceY) {

                    if (mode == 2) {
                        // The frame is placed from the position stored at the previous event, and
                        // the current position is stored only after layout.
                        int x = lastRawX - touchOffsetX;
                        int right = x + getWidth();
                        int top = lastRawY - touchOffsetY;
                        int bottom = top + getHeight();
                        // Clamp example on a 1080-wide screen with a 1620-wide view: x 50 becomes
                        // 0 with right 1620, while x −600 gives right 1020, which becomes 1080
                        // with x −540.
                        if(isControl_H){
                            if(x>=0)
                            {
                               x = 0;
                               right = getWidth();
                            }
                            if(right<=screenWidth){
                                right = screenWidth;
                                x = right - getWidth();
                            }
                        }else{
                            // An axis that does not cover the screen keeps its current position,
                            // so drags move the frame only along covered axes.
                            x=getLeft();
                            right = getRight();
                        }
                        if(isControl_V){
                            if(top>=0){
                               top = 0;
                               bottom = getHeight();
                            }
                            if(bottom<=screenHeight){
                               bottom = screenHeight;
                               top = bottom - getHeight();
                            }
                        }else{
                            top = getTop();
                            bottom = getBottom();
                        }
                        // With neither axis covered, the image hands drags back to the pager and
                        // does not move.
                        if(!isControl_H&&!isControl_V){
                            setTouchIntercept(false);
                            return false;
                        }
                        System.out.println("拖动left:"+x+"right:"+right);
                        // Once a horizontal edge meets the screen edge, the pager is allowed to
                        // take drags again.
                        if(x==0||right==screenWidth){
                            setTouchIntercept(false);
                        }

                        layout(x, top, right, bottom);
                        lastRawX = (int) e2.getRawX();
                        lastRawY = (int) e2.getRawY();

                    } else if (mode == 3) {
                        // Changes of 5 pixels or less are ignored, and lastDistance moves only
                        // when a step is applied, so slow pinches still add up. Going from 200 to
                        // 220 pixels apart, setScale gets 1.1.
                        float dis = spacing(e2);
                        float drag = dis - lastDistance;
                        if (Math.abs(drag) > 5) {
                            setScale(dis / lastDistance);
                            lastDistance = dis;
                        }
                    }

                    return false;
                }
                @Override public void onLongPress( MotionEvent e) {
                    if (null != longClickListener) {
                        longClickListener.onLongClick(DragImageView.this);
                    }
                }
                @Override public boolean onSingleTapConfirmed( MotionEvent e) {
                    if (null != clickListener) {
                        clickListener.onClick(DragImageView.this);
                    }
                    return false;
                }
            });
    }
    /**
     * The detector sees each event before the mode is updated here. Returning true keeps the rest
     * of the gesture coming to this view even though the listener's callbacks return false.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            // A pinch starts only at the moment the count reaches exactly two; a third finger does
            // not reset the distance.
            case MotionEvent.ACTION_POINTER_DOWN:
                // 多点操作时
                if (event.getPointerCount() == 2) {
                    // 设置触摸模式为手势缩放
                    mode = 3;
                    // 记录下触点距离
                    lastDistance = spacing(event);
                }
                break;
            // Lifting any finger ends both pinch and drag, so a new drag needs a fresh down event.
            case MotionEvent.ACTION_POINTER_UP:
                mode = 1;
                break;
            case MotionEvent.ACTION_UP:
                mode = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                break;
        }
        return true;
    }

    /**
     * Requires at least two pointers in the event; for pointers 30 and 40 pixels apart on the two
     * axes it returns 50.
     */
    public float spacing( MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setActivity(Activity activity) {
    }
    /**
     * bm must not be null, since its size is read right after it is set.
     */
    @Override public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        imageWidth = bm.getWidth();
        imageHeight = bm.getHeight();
        maxWidth = imageWidth * 5;
    }
    /**
     * The listener is kept here instead of being given to View, so clicks come only from
     * onSingleTapConfirmed and long clicks only from onLongPress.
     */
    @Override public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
    @Override public void setOnLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }
    /**
     * Each side moves by a quarter of the size times the scale change: a 1000-wide view at scale
     * 1.1 gets offset 25 per side and grows to 1050.
     */
    public void setScale(float scale) {
        System.out.println("缩放:"+scale+"---"+getLeft());

        int offset_x = (int) (Math.abs(1.0f - scale) * getWidth())/4;
        int offset_y = (int) (Math.abs(1.0f - scale) * getHeight())/4;

        if (scale > 1.0f && getWidth() <= maxWidth) {
            int left =getLeft()-offset_x;
            int top =getTop()-offset_y;
            int right =getRight()+offset_x;
            int bottom =getBottom()+offset_y;

            // setFrame changes the bounds directly, and the coverage flags are then recomputed
            // from the new edges.
            setFrame(left,top, right, bottom);

            if(top<=0&&bottom>=screenHeight){
                isControl_V = true;
            }else{
                isControl_V = false;
            }
            if(left<=0&&right>=screenWidth){
                isControl_H = true;
            }else{
                isControl_H = false;
            }
            System.out.println("=========="+"isControl_H:"+isControl_H+"----isControl_V:"+isControl_V);
            // After any zoom-in, the pager is told to leave drags to the image.
            setTouchIntercept(true);
        } else if (scale < 1.0f ) {

            int left =getLeft()+offset_x;
            int top =getTop()+offset_y;
            int right =getRight()-offset_x;
            int bottom =getBottom()-offset_y;

            // While the frame covers the height and its top is about to move below the screen top,
            // the bottom is pulled in by two offsets. If that lifts it above the screen bottom, it
            // is pinned there and vertical control ends.
            if (isControl_V&&top>0)
            {
                 bottom = getBottom()-offset_y*2;
                if(bottom < screenHeight)
                {
                    bottom=screenHeight;
                    isControl_V = false;
                }
            }
            if(isControl_V&&bottom<screenHeight){
                if(getTop()+2*offset_y>0){
                    isControl_V = false;
                }
            }
            // Width gets the same handling: the right edge takes the doubled shrink, is pinned at
            // screenWidth if it would pass inside, and horizontal control ends.
            if(isControl_H&&left>=0){
                right = getRight()-offset_x*2;
                if(right<=screenWidth){
                    right=screenWidth;
                    isControl_H = false;
                }
            }
            if(isControl_H&&right<=screenWidth){
                if(getLeft()+2*offset_x>=0){
                    isControl_H = false;
                }
            }
            setFrame(left, top, right, bottom);
            // The pager keeps leaving drags to the image only while at least one axis still covers
            // the screen.
            setTouchIntercept(isControl_H || isControl_V);
        }

    }
    public void setScreen_W(int screen_W) {
        this.screenWidth = screen_W;
    }
    public void setScreen_H(int screen_H) {
        this.screenHeight = screen_H;
    }

    /**
     * Does nothing when the view was built without a pager.
     */
    private void setTouchIntercept(boolean keepDrags) {
        if (viewPager != null) {
            viewPager.setTouchIntercept(keepDrags);
        }
    }
}
