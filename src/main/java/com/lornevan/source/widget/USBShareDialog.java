/*
 * Dialog that asks the user to turn on USB network sharing and records the choice in the shared
 * flag Constants.is_usb_share_goto. The go-to button sets the flag to true, shows a prompt and
 * opens the system Settings screen; cancel sets it to false. Both buttons dismiss the dialog.
 */
package com.lornevan.source.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lornevan.projector_source.R;
import com.lornevan.source.utils.Constants;
import com.lornevan.virtualdisplay.util.ShellUtils;

public class USBShareDialog extends Dialog implements View.OnClickListener {

    private Button usb_share_cancel;
    private Button usb_share_goto;
    private Context mContext;
    private Handler handler;
    private String str,num;
    private ShellUtils.CommandResult info;
    public USBShareDialog(Context context) {
        super(context, R.style.MyDialog);
        mContext = context;
        // The handler is bound to the looper of the thread that builds the dialog. Message 0
        // toasts the info field and message 1 toasts str; returning false lets Handler's own
        // handleMessage run as well.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        Toast.makeText(mContext,"info:"+info,Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        Toast.makeText(mContext,"str:"+str,Toast.LENGTH_SHORT).show();
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_usbshare);
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        usb_share_cancel = (Button) findViewById(R.id.usb_share_cancel);
        usb_share_goto = (Button) findViewById(R.id.usb_share_goto);
        usb_share_cancel.setOnClickListener(this);
        usb_share_goto.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.usb_share_cancel:
                // Clearing the flag records that the user declined.
                Constants.is_usb_share_goto = false;
                this.dismiss();
                break;
            case R.id.usb_share_goto:
                Constants.is_usb_share_goto = true;
                // The toast asks the user to enable USB network sharing and then return to the
                // app; it is shown before Settings opens.
                Toast.makeText(mContext, "请打开USB网络共享后返回应用", Toast.LENGTH_SHORT).show();
                // Opens the general Settings screen rather than a tethering-specific page, so the
                // user must find the sharing option from there.
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                mContext.startActivity(intent);
                this.dismiss();
                break;
        }
    }
}
