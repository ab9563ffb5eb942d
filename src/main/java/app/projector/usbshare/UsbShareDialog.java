/*
 * A modal prompt about USB network sharing. Cancel writes false to the shared AppState.connected
 * flag and closes. The other button writes true, shows a toast, opens the system Settings screen
 * and closes. The buttons are looked up in onCreate, so they stay null until the dialog is first
 * shown.
 */
package app.projector.usbshare;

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

import app.state.AppState;

public class UsbShareDialog extends Dialog implements android.view.View.OnClickListener{

    public Context context;
    public Button cancelButton;
    public Button gotoButton;

    public UsbShareDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;

        Handler mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        Toast.makeText(UsbShareDialog.this.context, "info:" + null, Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        Toast.makeText(UsbShareDialog.this.context, "str:" + null, Toast.LENGTH_SHORT).show();
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_usbshare);
        // Only outside touches are blocked. Closing with the back key skips onClick, leaving
        // AppState.connected unchanged.
        setCanceledOnTouchOutside(false);

        // 按钮监听事件
        cancelButton = (Button) findViewById(R.id.usb_share_cancel);
        gotoButton = (Button) findViewById(R.id.usb_share_goto);
        cancelButton.setOnClickListener(this);
        gotoButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Views other than the two buttons fall through and do nothing.
        switch (view.getId()) {

// 取消
            case R.id.usb_share_cancel:
                AppState.connected = false;
                this.dismiss();
                break;
// 确定
            case R.id.usb_share_goto:
                // The flag is set when the user chooses to go to settings, before sharing is
                // actually turned on. ACTION_SETTINGS opens the main settings list rather than a
                // sharing page, so the toast tells the user what to enable.
                AppState.connected = true;
                Toast.makeText(context, "请打开USB网络共享后返回应用", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                context.startActivity(intent);
                this.dismiss();
                break;
        }
    }
}
