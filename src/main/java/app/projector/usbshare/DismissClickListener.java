/*
 * Closes the host's dialog on click; host.dialog must be set by then.
 */
package app.projector.usbshare;

import android.view.View;

/**
 * 对话框dismiss点击监听
 */
public class DismissClickListener implements View.OnClickListener {
    public final DeviceListDialog host;

    public DismissClickListener(DeviceListDialog host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        host.dialog.dismiss();
    }
}
