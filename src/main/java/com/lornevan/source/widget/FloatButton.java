/*
 * Shows a draggable image button in a system overlay window that floats above other content and
 * snaps to a screen edge when released. The constructor inflates the layout and sets up the window
 * parameters once. show() restores the last saved edge from the application's preferences, places
 * the button there and adds it to the WindowManager; hide() removes it. A touch listener on the
 * image moves the window while dragging, treats a short press as a click, and on release picks an
 * edge through changePosition, which also saves that edge. The drag coordinates are fields shared
 * between the listener and updateViewPosition.
 */
package com.lornevan.source.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;

public class FloatButton {
    final String TAG = "FloatButton";
    private MainApplication ma;

    private WindowManager windowManager;
    View view;
    ImageView imgBtn;
    private WindowManager.LayoutParams windowManagerParams;
    /**
     * Tap tolerance in pixels: a release less than this far from the press point on both axes
     * counts as a click, not a drag.
     */
    private int controlledSpace = 20;  //移动距离
    private int screenWidth;
    private int screenHeight;
    private float x;  //移动时坐标
    private float y;
    private int startX;  //按下时坐标
    private int startY;
    /**
     * Offset of the finger inside the button at press time; updateViewPosition subtracts it from
     * the raw position so the button does not jump under the finger.
     */
    private int touchStartX;  //按下时相对按钮的坐标
    private int touchStartY;
    private int touchMoveX;
    private int touchMoveY;
    boolean isShow = false;
    public static int MODEL_HAND = 1;
    public static int MODEL_PAINT = 2;
    /**
     * Chooses the icon in show(): MODEL_HAND gives the hand image, and any other value gives the
     * graffiti image.
     */
    private int model = MODEL_PAINT;
    /**
     * Edge code shared with changePosition and the saved preference: 0 top, 1 bottom, 2 left, 3
     * right.
     */
    private int floatButtonPosition;
    private View.OnClickListener mClickListener;
    Activity activity;
    /**
     * Status bar height in pixels, filled by getStateBarHeight and subtracted when centring the
     * button vertically on the left or right edge.
     */
    private int heightOfstatebar = 0;

    FloatButton(Activity activity) {
        this.activity = activity;
        windowManagerParams = new WindowManager.LayoutParams();
        initView();
    }

    /**
     * 初始化
     */
    public void initView() {
        ma = (MainApplication) activity.getApplication();
        view = LayoutInflater.from(activity).inflate(R.layout.float_button, null);
        imgBtn = view.findViewById(R.id.btn_float);
        // Screen size is read only once, so the snap and clamp limits keep the dimensions from
        // construction time.
        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        windowManagerParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Window type depends on SDK level: TYPE_APPLICATION_OVERLAY from SDK 26, TYPE_TOAST for
        // SDK 19 to 24, TYPE_PHONE below 19 and for SDK 25.
        if (Build.VERSION.SDK_INT >= 19) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                windowManagerParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else if (Build.VERSION.SDK_INT > 24) { //24以上用TYPE_PHONE
                windowManagerParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else { //19至24用TYPE_TOAST
                windowManagerParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            }
        } else { //19以下用TYPE_PHONE
            windowManagerParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        windowManagerParams.format = PixelFormat.RGBA_8888;//图片格式
        // Not focusable, so key input keeps going to the window underneath while the button still
        // receives touches.
        windowManagerParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowManagerParams.gravity = Gravity.TOP | Gravity.LEFT;  //调整悬浮窗口至左上角
        //以屏幕左上角为原点，设置x、y初始值
        windowManagerParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowManagerParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        imgBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 获取相对屏幕的坐标，即以屏幕左上角为原点
                x = event.getRawX();
                y = event.getRawY();
                // The listener returns true for every event, so the image view's own click
                // detection never runs; the ACTION_UP branch calls callOnClick itself so the
                // listener from setOnClickListener still fires on a tap.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: // 捕获手指触摸按下动作
                        touchStartX = (int) event.getX();
                        touchStartY = (int) event.getY();
                        startX = (int) event.getRawX();
                        startY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE: // 捕获手指触摸移动动作
                        touchMoveX = (int) event.getX();
                        touchMoveY = (int) event.getY();
                        updateViewPosition();
                        break;

                    case MotionEvent.ACTION_UP: // 捕获手指触摸离开动作

                        // Example: pressed at raw (100, 200) and released at (110, 215); both
                        // differences are under 20, so this is a click and no snapping happens.
                        if (Math.abs(x - startX) < controlledSpace && Math.abs(y - startY) < controlledSpace) {
                            imgBtn.callOnClick();
                        } else {
                            Log.i(TAG,"getWidth():"+imgBtn.getWidth()+"  getHeight():"+imgBtn.getHeight());
                            // Picks an edge from the window's top y plus half the button height.
                            // Example with screenHeight 1920 and a 150 px button: y 300 gives 375,
                            // the upper half, and 960 - 300 = 660 is more than 300, so it goes to
                            // the top; y 800 is also upper half but only 160 from the middle, so x
                            // chooses left or right.
                            if (windowManagerParams.y + imgBtn.getHeight()/2 <= screenHeight / 2) {       //上半区域
                                if (screenHeight / 2 - windowManagerParams.y > imgBtn.getHeight() * 2) { //距中线大于两个图标高度，移到顶部
                                    floatButtonPosition = 0; //顶部
                                    changePosition(floatButtonPosition);
                                } else if (screenWidth / 2 - windowManagerParams.x > 0) { //靠左半区域
                                    floatButtonPosition = 2; //左侧半区
                                    changePosition(floatButtonPosition);
                                } else {  // 右侧半区
                                    floatButtonPosition = 3; //右侧半区
                                    changePosition(floatButtonPosition);
                                }
                            } else {     //下半区域
                                // Mirror of the upper case: the bottom is chosen only when y lies
                                // more than two button heights below the middle.
                                if (screenHeight / 2 + imgBtn.getHeight() * 2 < windowManagerParams.y) { //距中线大于两个图标高度，移到底部
                                    floatButtonPosition = 1; //底部
                                    changePosition(floatButtonPosition);
                                } else if (screenWidth / 2 - windowManagerParams.x > 0) {  //左侧半区
                                    floatButtonPosition = 2; //左侧半区
                                    changePosition(floatButtonPosition);
                                } else {  // 右侧半区
                                    floatButtonPosition = 3; //右侧半区
                                    changePosition(floatButtonPosition);
                                }
                            }
                            touchStartX = touchStartY = 0;
                            // changePosition only sets the parameters, so the window is moved
                            // here.
                            windowManager.updateViewLayout(view, windowManagerParams);  //刷新
                        }
                        break;
                }
                return true;
            }
        });
        // Fills the status bar height cache before the first changePosition needs it; the return
        // value is not used.
        getStateBarHeight();
    }

    /**
     * 获取状态栏高度
     */
    private int getStateBarHeight() {
        // Once a positive height is cached, no lookup is repeated.
        if (this.heightOfstatebar > 0) {
            return this.heightOfstatebar;
        } else {
            // First source is the platform's status_bar_height dimension; an id of 0 means it was
            // not found.
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                this.heightOfstatebar = activity.getResources().getDimensionPixelSize(resourceId);
            }
            // Fallback: display height minus the height of the activity's visible frame; this
            // stays 0 if the frame fills the display.
            if (this.heightOfstatebar <= 0) {
                DisplayMetrics localDisplayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
                Window window = activity.getWindow();
                View decorView = window.getDecorView();
                Rect outRect1 = new Rect();
                decorView.getWindowVisibleDisplayFrame(outRect1);
                this.heightOfstatebar = localDisplayMetrics.heightPixels - outRect1.height();
            }
            return this.heightOfstatebar;
        }
    }

    /**
     * 改变悬浮按钮位置
     *
     * @param floatButtonPosition
     */
    public void changePosition(int floatButtonPosition) {
        int length = 0, height = 0;    //长、高
        length = view.getWidth();
        height = view.getHeight();
        // Before the first layout pass the view reports width 0, so a 50 dp square is assumed,
        // which is 150 px at density 3.0.
        if (length == 0) {
            length = height = dip2px(activity, 50);  //尚未测量时默认设置为50dp
        }
        // Example with a 1080 x 1920 screen, a 150 px button and a 72 px status bar: top gives x
        // 465, y 0; right gives x 930 and y (1920 - 72 - 150) / 2 = 849. A code outside 0 to 3
        // leaves x and y unchanged but is still saved.
        switch (floatButtonPosition) {
            case 0://顶部
                windowManagerParams.x = (screenWidth - length) / 2;
                windowManagerParams.y = 0;
                break;
            case 1: //底部
                windowManagerParams.x = (screenWidth - length) / 2;
                windowManagerParams.y = screenHeight - height;
                break;
            case 2: //左侧半区
                windowManagerParams.x = 0;
                windowManagerParams.y = (screenHeight - heightOfstatebar - height) / 2;
                break;
            case 3: //右侧半区
                windowManagerParams.x = screenWidth - length;
                windowManagerParams.y = (screenHeight - heightOfstatebar - height) / 2;
                break;
        }
        Log.i(TAG, "floatButtonPosition=" + floatButtonPosition + " windowManagerParams.x=" + windowManagerParams.x + " windowManagerParams.y=" + windowManagerParams.y);
        // 保存数据
        SharedPreferences.Editor editor = ma.preferences.edit();
        editor.putInt("key_floatbutton_position", floatButtonPosition);
        editor.commit();
    }

    /**
     * 悬浮按钮是否显示
     */
    boolean show = false;

    /**
     * 隐藏悬浮按钮
     */
    public void hide() {
        if (show) {
            show = false;
            windowManager.removeView(view);
        }
    }

    /**
     * 显示 悬浮按钮
     */
    public void show() {
        if (!show) {

            show = true;
            if (model == MODEL_HAND) {
                imgBtn.setImageResource(R.drawable.graf_hand);
            } else {
                imgBtn.setImageResource(R.drawable.graf_graffiti);
            }
            // Falls back to the right edge (3) when no position has been saved yet.
            floatButtonPosition = ma.preferences.getInt("key_floatbutton_position", 3);
            Log.i(TAG, "show position:" + floatButtonPosition);
            changePosition(floatButtonPosition);
            // The parameters are set before addView because the window is placed from them when it
            // is added.
            windowManager.addView(view, windowManagerParams);
        }
    }

    //添加悬浮按钮监听器
    public void setOnClickListener(View.OnClickListener l) {
        // The touch listener reaches this listener through callOnClick on a tap.
        imgBtn.setOnClickListener(l);
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 50 dp at density 2.75 gives 137.5 + 0.5, truncated to 138.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Keeps the finger's press-time offset inside the button: a raw x of 500 with touchStartX 30
     * puts the window at x 470. Only the top-left corner is clamped, to 0..screenWidth and
     * 0..screenHeight.
     */
    private synchronized void updateViewPosition() {
        // 更新浮动窗口位置参数
        windowManagerParams.x = (int) (x - touchStartX); //窗口左上角相对于当前屏幕位置
        windowManagerParams.y = (int) (y - touchStartY);
        if (screenWidth < windowManagerParams.x)
            windowManagerParams.x = screenWidth;
        if (windowManagerParams.x < 0)
            windowManagerParams.x = 0;
        if (screenHeight < windowManagerParams.y)
            windowManagerParams.y = screenHeight;
        if (windowManagerParams.y < 0)
            windowManagerParams.y = 0;
        windowManager.updateViewLayout(view, windowManagerParams);  //刷新
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public int getFloatButtonPosition() {
        return floatButtonPosition;
    }

    public void setFloatButtonPosition(int floatButtonPosition) {
        this.floatButtonPosition = floatButtonPosition;
    }
}
