/*
 * Shows a full-screen overlay holding four button bars (top, bottom, left, right), of which `show`
 * makes only the bar for the given position visible. All twenty buttons send clicks to one
 * handler, which forwards them to the FloatControl. Close hides the overlay and brings back the
 * float button, set opens the color/size interface, and exit ends the float. Back undoes the last
 * canvas line, and hand toggles the FloatButton between hand and paint models. The `show` flag and
 * `layoutParams` track attachment: the first `show` builds window parameters and adds the view,
 * later calls reuse them, and `hide` removes the view only while it is shown.
 */
package com.lornevan.source.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lornevan.projector_source.R;

public class FloatSettingInterface implements View.OnClickListener{

    /**
     * Used to inflate the layout and to get the WindowManager that adds and removes the overlay.
     */
    Activity activity;
    /**
     * `relativeLayout` is the inflated root attached to the window; the four part containers are
     * the bars that `setVisibility` switches between.
     */
    RelativeLayout relativeLayout,partTopContain,partBottomContain,partLeftContain,partRightContain;
    /**
     * Five buttons per bar. Only the hand icons change at runtime, because each one shows the mode
     * the next tap switches to.
     */
    ImageView imgTopClose,imgTopSet,imgTopHand,imgTopBack,imgTopExit,
            imgBottomClose,imgBottomSet,imgBottomHand,imgBottomBack,imgBottomExit,
            imgLeftClose,imgLeftSet,imgLeftHand,imgLeftBack,imgLeftExit,
            imgRightClose,imgRightSet,imgRightHand,imgRightBack,imgRightExit;
    /**
     * Stays null until `creatFloatView` runs on the first `show`. After that, being non-null tells
     * `show` to reuse these parameters and tells `hide` that a view may be attached.
     */
    WindowManager.LayoutParams layoutParams;
    /**
     * Receives every button action and supplies the FloatButton and FloatCanvas whose state the
     * buttons read and change.
     */
    FloatControl floatControl;
    /**
     * True from the moment `show` starts attaching the view until `hide` removes it. It stops a
     * second `show` from adding the same view again and stops `hide` from removing a view that was
     * never added.
     */
    boolean show=false;

    /**
     * Inflation must come before listener wiring, because `initCompomentsEvents` dereferences the
     * ImageViews that `initCommopents` looks up.
     */
    public FloatSettingInterface(Activity activity, FloatControl floatControl) {
        this.activity = activity;
        this.floatControl=floatControl;
        initCommopents();
        initCompomentsEvents();
    }

    public void initCommopents() {
        // Inflated with no parent; the WindowManager gives the root its size and type through
        // `layoutParams` when it is added.
        relativeLayout =(RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.float_setting, null);

        partTopContain=(RelativeLayout) relativeLayout.findViewById(R.id.part_top);
        imgTopClose=(ImageView)relativeLayout.findViewById(R.id.btn_top_close);
        imgTopSet=(ImageView)relativeLayout.findViewById(R.id.btn_top_set);
        imgTopHand=(ImageView)relativeLayout.findViewById(R.id.btn_top_hand);
        imgTopBack=(ImageView)relativeLayout.findViewById(R.id.btn_top_back);
        imgTopExit=(ImageView)relativeLayout.findViewById(R.id.btn_top_exit);

        partBottomContain=(RelativeLayout) relativeLayout.findViewById(R.id.part_bottom);
        imgBottomClose=(ImageView)relativeLayout.findViewById(R.id.btn_bottom_close);
        imgBottomBack=(ImageView)relativeLayout.findViewById(R.id.btn_bottom_back);
        imgBottomExit=(ImageView)relativeLayout.findViewById(R.id.btn_bottom_exit);
        imgBottomHand=(ImageView)relativeLayout.findViewById(R.id.btn_bottom_hand);
        imgBottomSet=(ImageView)relativeLayout.findViewById(R.id.btn_bottom_set);


        partLeftContain=(RelativeLayout) relativeLayout.findViewById(R.id.part_left);
        imgLeftBack=(ImageView)relativeLayout.findViewById(R.id.btn_left_back);
        imgLeftClose=(ImageView)relativeLayout.findViewById(R.id.btn_left_close);
        imgLeftExit=(ImageView)relativeLayout.findViewById(R.id.btn_left_exit);
        imgLeftHand=(ImageView)relativeLayout.findViewById(R.id.btn_left_hand);
        imgLeftSet=(ImageView)relativeLayout.findViewById(R.id.btn_left_set);



        partRightContain=(RelativeLayout) relativeLayout.findViewById(R.id.part_right);
        imgRightBack=(ImageView)relativeLayout.findViewById(R.id.btn_right_back);
        imgRightClose=(ImageView)relativeLayout.findViewById(R.id.btn_right_close);
        imgRightExit=(ImageView)relativeLayout.findViewById(R.id.btn_right_exit);
        imgRightSet=(ImageView)relativeLayout.findViewById(R.id.btn_right_set);
        imgRightHand=(ImageView)relativeLayout.findViewById(R.id.btn_right_hand);
    }

    private void initCompomentsEvents() {
        imgTopClose.setOnClickListener(this);
        imgTopSet.setOnClickListener(this);
        imgTopHand.setOnClickListener(this);
        imgTopBack.setOnClickListener(this);
        imgTopExit.setOnClickListener(this);

        imgBottomClose.setOnClickListener(this);
        imgBottomSet.setOnClickListener(this);
        imgBottomHand.setOnClickListener(this);
        imgBottomBack.setOnClickListener(this);
        imgBottomExit.setOnClickListener(this);

        imgLeftClose.setOnClickListener(this);
        imgLeftSet.setOnClickListener(this);
        imgLeftHand.setOnClickListener(this);
        imgLeftBack.setOnClickListener(this);
        imgLeftExit.setOnClickListener(this);

        imgRightClose.setOnClickListener(this);
        imgRightSet.setOnClickListener(this);
        imgRightHand.setOnClickListener(this);
        imgRightBack.setOnClickListener(this);
        imgRightExit.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Close, set, exit and back share one case across all four bars. Each hand button has its
        // own case because it must update the icon of its own ImageView.
        switch (view.getId()) {
            case R.id.btn_top_close:
            case R.id.btn_bottom_close:
            case R.id.btn_left_close:
            case R.id.btn_right_close:
                hide();
                floatControl.showFloatButton();
                break;
            case R.id.btn_top_set:
            case R.id.btn_bottom_set:
            case R.id.btn_left_set:
            case R.id.btn_right_set:
                floatControl.showInterfaceOfColorSize();
                break;
            case R.id.btn_top_exit:
            case R.id.btn_bottom_exit:
            case R.id.btn_left_exit:
            case R.id.btn_right_exit:
                floatControl.exitFloat();
                break;
            case R.id.btn_top_hand:
                // Toggle: if the model is hand, switch to paint and show the hand icon, otherwise
                // switch to hand and show the graffiti icon. The icon always names the mode the
                // next tap selects.
                if(floatControl.getFloatButton().getModel()==FloatButton.MODEL_HAND){
                    floatControl.getFloatButton().setModel(FloatButton.MODEL_PAINT);
                    imgTopHand.setImageResource(R.drawable.graf_hand);
                }else{
                    floatControl.getFloatButton().setModel(FloatButton.MODEL_HAND);
                    imgTopHand.setImageResource(R.drawable.graf_graffiti);
                }
                break;
            case R.id.btn_top_back:
            case R.id.btn_bottom_back:
            case R.id.btn_left_back:
            case R.id.btn_right_back:
               // Undo applies only while the canvas is showing; otherwise the tap does nothing.
               if(floatControl.getFloatCanvas().isShow()){
                   floatControl.getFloatCanvas().cancelLastLine();
               }
                break;
            case R.id.btn_bottom_hand:
                // Same toggle as the top bar, applied to the bottom bar's icon.
                if(floatControl.getFloatButton().getModel()==FloatButton.MODEL_HAND){
                    floatControl.getFloatButton().setModel(FloatButton.MODEL_PAINT);
                    imgBottomHand.setImageResource(R.drawable.graf_hand);
                }else{
                    floatControl.getFloatButton().setModel(FloatButton.MODEL_HAND);
                    imgBottomHand.setImageResource(R.drawable.graf_graffiti);
                }
                break;
            case R.id.btn_left_hand:
                // Same toggle as the top bar, applied to the left bar's icon.
                if(floatControl.getFloatButton().getModel()==FloatButton.MODEL_HAND){
                    floatControl.getFloatButton().setModel(FloatButton.MODEL_PAINT);
                    imgLeftHand.setImageResource(R.drawable.graf_hand);
                }else{
                    floatControl.getFloatButton().setModel(FloatButton.MODEL_HAND);
                    imgLeftHand.setImageResource(R.drawable.graf_graffiti);
                }
                break;
            case R.id.btn_right_hand:
                // Same toggle as the top bar, applied to the right bar's icon.
                if(floatControl.getFloatButton().getModel()==FloatButton.MODEL_HAND){
                    floatControl.getFloatButton().setModel(FloatButton.MODEL_PAINT);
                    imgRightHand.setImageResource(R.drawable.graf_hand);
                }else{
                    floatControl.getFloatButton().setModel(FloatButton.MODEL_HAND);
                    imgRightHand.setImageResource(R.drawable.graf_graffiti);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Each bar with a false flag is set to GONE rather than INVISIBLE, so it takes no space in the
     * full-screen root. Every caller passes exactly one true flag.
     */
    private void setVisibility(boolean part_top,boolean part_bottom,boolean part_left,boolean part_right){
        if(part_top){
            partTopContain.setVisibility(View.VISIBLE);
        }else{
            partTopContain.setVisibility(View.GONE);
        }
        if(part_bottom){
            partBottomContain.setVisibility(View.VISIBLE);
        }else{
            partBottomContain.setVisibility(View.GONE);
        }
        if(part_left){
            partLeftContain.setVisibility(View.VISIBLE);
        }else{
            partLeftContain.setVisibility(View.GONE);
        }
        if(part_right){
            partRightContain.setVisibility(View.VISIBLE);
        }else{
            partRightContain.setVisibility(View.GONE);
        }

    }

    /**
     * Does nothing unless `show` is true and `layoutParams` exists, so a repeated `hide` never
     * reaches `removeView`. The parameters are kept, so the next `show` re-adds the view without
     * rebuilding them.
     */
    public void hide() {
        if(show){
            show=false;
            if(layoutParams!=null){
                WindowManager wm=(WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(relativeLayout);
            }
        }
    }

    /**
     * `showPoistion` 0, 1, 2 or 3 selects the top, bottom, left or right bar. `floatState` is
     * compared with `FloatButton.MODEL_HAND` to choose that bar's hand icon. For example,
     * `show(FloatButton.MODEL_HAND, 2)` leaves only the left bar visible with the graffiti icon. A
     * position outside 0 to 3 matches no case, so bar visibility is left as it was, but the view
     * is still added.
     */
    public void show(int floatState,int showPoistion) {
        if(!show){
            // Set before attaching, so a nested or repeated call during this one takes the no-op
            // branch.
            show=true;
            switch (showPoistion){
                case 0:
                    setVisibility(true,false,false,false);
                    if(floatState==FloatButton.MODEL_HAND){
                        imgTopHand.setImageResource(R.drawable.graf_graffiti);
                    }else{
                        imgTopHand.setImageResource(R.drawable.graf_hand);
                    }
                    break;
                case 1:
                    setVisibility(false,true,false,false);
                    if(floatState==FloatButton.MODEL_HAND){
                        imgBottomHand.setImageResource(R.drawable.graf_graffiti);
                    }else{
                        imgBottomHand.setImageResource(R.drawable.graf_hand);
                    }
                    break;
                case 2:
                    if(floatState==FloatButton.MODEL_HAND){
                        imgLeftHand.setImageResource(R.drawable.graf_graffiti);
                    }else{
                        imgLeftHand.setImageResource(R.drawable.graf_hand);
                    }
                    setVisibility(false,false,true,false);
                    break;
                case 3:
                    if(floatState==FloatButton.MODEL_HAND){
                        imgRightHand.setImageResource(R.drawable.graf_graffiti);
                    }else{
                        imgRightHand.setImageResource(R.drawable.graf_hand);
                    }
                    setVisibility(false,false,false,true);
                    break;
            }
            // The first `show` builds the parameters and adds the view inside `creatFloatView`;
            // every later `show` after a `hide` reuses them here.
            if(layoutParams!=null){
                ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).addView(relativeLayout, layoutParams);
            }else{
                creatFloatView();
            }
        }
    }

    /**
     * Called from `show` on the first display. It stores the new parameters in the field before
     * adding the view, which is what later `show` and `hide` calls test.
     */
    public void creatFloatView() {
        layoutParams = new WindowManager.LayoutParams();
        WindowManager mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Window type by API level: 26 and above, TYPE_APPLICATION_OVERLAY; 25, TYPE_PHONE;
        // from 19 to 24, TYPE_TOAST; below 19, TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= 19) {
            if(Build.VERSION.SDK_INT>=26){
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }else if(Build.VERSION.SDK_INT>24){
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }else{
                layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            }
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // RGBA_8888 keeps an alpha channel, so transparent parts of the layout let the screen
        // behind show through.
        layoutParams.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE keeps the overlay from taking key input focus, so keys go to the
        // window underneath while touches on the buttons still reach this view.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Both dimensions are MATCH_PARENT, so the overlay spans the screen and the bars are
        // placed inside it by the layout file.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // This attaches the view on the first `show`; `show` has already set its flag to true,
        // which keeps `hide` consistent with the attached state.
        mWindowManager.addView(relativeLayout, layoutParams);
    }

}
