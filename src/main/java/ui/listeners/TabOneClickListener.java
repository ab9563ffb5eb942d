/*
 * Click handler for the Wi-Fi tab. It makes the Wi-Fi tab button unclickable, draws its text and
 * underline in the selected color and shows its description. It resets the USB and QR tabs to
 * clickable with a grey underline and their descriptions hidden. After the styling it calls
 * activity.updateVipStatus(). Unlike the QR and USB handlers, it leaves setUsbButtonLayout as it
 * was.
 */
package ui.listeners;

import android.graphics.Color;
import android.view.View;

import com.lornevan.source.activity.SourceMainNewActivity;

public class TabOneClickListener implements View.OnClickListener {
    
    public final SourceMainNewActivity activity;

    public TabOneClickListener(SourceMainNewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.wifiConnectButton.setClickable(false);
        activity.wifiConnectButton.setTextColor(Color.parseColor("#2281E3"));
        activity.wifiUnderline.setBackgroundColor(Color.parseColor("#2281E3"));
        activity.wifiDescribeLayout.setVisibility(View.VISIBLE);

        activity.usbConnectButton.setClickable(true);
        activity.usbConnectButton.setTextColor(Color.parseColor("#995B99E4"));
        activity.usbUnderline.setBackgroundColor(Color.parseColor("#AAAAAA"));
        activity.usbDescribeLayout.setVisibility(View.GONE);

        activity.qrcodeButton.setClickable(true);
        activity.qrcodeButton.setTextColor(Color.parseColor("#995B99E4"));
        activity.qrcodeUnderline.setBackgroundColor(Color.parseColor("#AAAAAA"));
        activity.qrcodeDescribeLayout.setVisibility(View.GONE);

        activity.updateVipStatus();
    }
}
