/*
 * Dialog confirming a completed file transfer. It shows the receive path joined to the file name,
 * and its two buttons send an "open:" or "finish:" message with that name to the ip given at
 * construction through SendFileMsgTool, then dismiss. Only the (context, content, ip) constructor
 * sets ip; the other constructors leave it null.
 */
package com.lornevan.source.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lornevan.projector_source.R;
import com.lornevan.source.utils.SendFileMsgTool;

import java.io.File;

public class SendFileSuccessDialog extends Dialog implements View.OnClickListener {

    private TextView contentTxt;
    private TextView openTxt;
    private TextView closeTxt;

    private Context mContext;
    private String title, content, ip;
    private SendFileMsgTool fileMsgTool;

    public SendFileSuccessDialog(Context context) {
        super(context, R.style.MyDialog);
        this.mContext = context;
    }

    public SendFileSuccessDialog(Context context, int themeResId, String content) {
        super(context, R.style.MyDialog);
        this.mContext = context;
        this.content = content;
    }

    public SendFileSuccessDialog(Context context, String content, String ip) {
        super(context, R.style.MyDialog);
        this.mContext = context;
        this.content = content;
        this.ip = ip;
    }

    protected SendFileSuccessDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mContext = context;
    }

    public SendFileSuccessDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Takes effect only if called before the dialog is first shown, because onCreate reads content
     * once to build the message text.
     */
    public SendFileSuccessDialog setContent(String content) {
        this.content = content;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_send_file_success);
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        contentTxt = (TextView) findViewById(R.id.content);
        openTxt = (TextView) findViewById(R.id.open);
        openTxt.setOnClickListener(this);
        closeTxt = (TextView) findViewById(R.id.close);
        closeTxt.setOnClickListener(this);
        // The text reads "File sent to:" followed by SendFileMsgTool.receiveFilePath, a separator
        // and the file name.
        contentTxt.setText("文件已传送至:"+SendFileMsgTool.receiveFilePath +File.separator+ content);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open:
                // Prefixing the file name with "open:" or "finish:" tells the receiver which
                // action is meant; open dismisses after sending, while close dismisses first and
                // then sends.
                SendFileMsgTool.sendSinkOpenFile("open:" + content, ip,0);
                this.dismiss();
                break;
            case R.id.close:
                this.dismiss();
                SendFileMsgTool.sendSinkOpenFile("finish:" + content, ip,0);
                break;
        }
    }
}
