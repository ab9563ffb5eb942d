/*
 * A dialog-style activity whose text and parts are set by Intent extras. Four boolean KEY_HIDE_*
 * extras remove the title, description, confirm button or cancel button. For every part left
 * visible, a matching string extra replaces the layout's text if present. The confirm button sets
 * result 1 and the cancel button sets result 0; each then finishes, so a caller that started this
 * for a result can tell them apart.
 */
package com.lornevan.showscreen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lornevan.projector_source.R;

public class DialogForToast extends Activity {
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View view = this.getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams)view.getLayoutParams();
        // The gravity is applied after attachment, for the same reason as any window change made
        // here: the decor view's params exist only then.
        lp.gravity = 17;
        this.getWindowManager().updateViewLayout(view, lp);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_dialog_toast);
        // Touches outside the window do not close it, so the dialog ends through its buttons or a
        // back press.
        this.setFinishOnTouchOutside(false);
        Intent intent = this.getIntent();
        TextView tvTitle = this.findViewById(R.id.title);
        // Every hide flag defaults to false, so an Intent with no extras shows all four parts with
        // the layout's own text.
        boolean hideTitle = intent.getBooleanExtra("KEY_HIDE_TITLE", false);
        String content;
        if (hideTitle) {
            tvTitle.setVisibility(View.GONE);
        } else {
            // The title text comes from the KEY_CONTENT extra. If the extra is absent, the
            // layout's text stays.
            content = intent.getStringExtra("KEY_CONTENT");
            if (content != null) {
                tvTitle.setText(content);
            }
        }

        boolean hideDescribe = intent.getBooleanExtra("KEY_HIDE_DESCRIBE", false);
        TextView tvDescribe = this.findViewById(R.id.describe);
        if (hideDescribe) {
            tvDescribe.setVisibility(View.GONE);
        } else {
            content = intent.getStringExtra("KEY_DESCRIBE");
            if (content != null) {
                tvDescribe.setText(content);
            }
        }

        boolean isHideSure = intent.getBooleanExtra("KEY_HIDE_SURE_BUTTON", false);
        TextView tvSure = this.findViewById(R.id.btn_sure);
        View nullView = this.findViewById(R.id.null_view);
        if (isHideSure) {
            tvSure.setVisibility(View.GONE);
            // null_view is hidden together with either button, whichever of the two is removed.
            nullView.setVisibility(View.GONE);
        } else {
            content = intent.getStringExtra("KEY_SURE_BUTTON_TEXT");
            if (content != null) {
                tvSure.setText(content);
            }

            tvSure.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Result 1 marks the confirm button; the cancel listener below uses 0.
                    DialogForToast.this.setResult(1);
                    DialogForToast.this.finish();
                }
            });
        }

        boolean isHideCancel = intent.getBooleanExtra("KEY_HIDE_CANCEL_BUTTON", false);
        TextView tvCancel = this.findViewById(R.id.btn_cancel);
        if (isHideCancel) {
            tvCancel.setVisibility(View.GONE);
            nullView.setVisibility(View.GONE);
        } else {
            content = intent.getStringExtra("KEY_CANCEL_BUTTON_TEXT");
            if (content != null) {
                tvCancel.setText(content);
            }

            tvCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    DialogForToast.this.setResult(0);
                    DialogForToast.this.finish();
                }
            });
        }

    }
}
