/*
 * A small menu activity whose window is pinned with an offset once attached. Its rows are the
 * empty area, account management, settings and about. Each row gets its own click listener,
 * constructed with this activity.
 */
package com.lornevan.showscreen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.projector.settings.FinishDialogClickListener;
import app.projector.settings.OpenAboutClickListener;
import app.projector.settings.OpenAccountManagerClickListener;
import app.projector.settings.OpenSettingClickListener;

import core.common.android.view.metrics.DeviceInfo;

import com.lornevan.projector_source.R;

public class DialogAccount extends Activity {
    public LinearLayout settingLayout;
    public LinearLayout accountManagementLayout;
    public ConstraintLayout nullAreaLayout;
    public LinearLayout aboutLayout;

    /**
     * The decor view's layout params are only available once the window is attached, so the
     * placement is set here and applied with updateViewLayout. The horizontal offset is 15 dp
     * converted to pixels through DeviceInfo, and the vertical offset is 0.
     */
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View view = this.getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams)view.getLayoutParams();
        lp.gravity = 51;
        int offset = (int) DeviceInfo.dpToPx(this.getApplicationContext(), 15.0F);
        lp.x = offset;
        lp.y = 0;
        this.getWindowManager().updateViewLayout(view, lp);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests after
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.account_dialog_layout);
        this.nullAreaLayout = (ConstraintLayout)this.findViewById(R.id.null_area);
        // The empty area around the menu gets a listener built with this activity, like the other
        // rows below.
        this.nullAreaLayout.setOnClickListener(new FinishDialogClickListener(this));
        this.accountManagementLayout = (LinearLayout)this.findViewById(R.id.account_management);
        this.accountManagementLayout.setOnClickListener(new OpenAccountManagerClickListener(this));
        this.settingLayout = (LinearLayout)this.findViewById(R.id.set);
        this.settingLayout.setOnClickListener(new OpenSettingClickListener(this));
        this.aboutLayout = (LinearLayout)this.findViewById(R.id.about);
        this.aboutLayout.setOnClickListener(new OpenAboutClickListener(this));
    }
}
