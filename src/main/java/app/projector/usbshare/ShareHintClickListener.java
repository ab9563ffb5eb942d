/*
 * Each click builds and shows a new UsbShareDialog on the host's context, so repeated clicks open
 * separate dialogs.
 */
package app.projector.usbshare;

import android.view.View;

/**
 * USB网络共享提示点击监听
 */
public class ShareHintClickListener implements View.OnClickListener {
    public final DeviceListDialog host;

    public ShareHintClickListener(DeviceListDialog host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        new UsbShareDialog(host.context).show();
    }
}
