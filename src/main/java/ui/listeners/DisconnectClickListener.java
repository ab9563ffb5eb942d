/*
 * Click handler that ends the current cast session. It calls castEngine.disconnect(1) on a new
 * thread, interrupts the ping thread if one exists, and shows a toast. It then brings back the
 * cast button row in place of the two connected-state rows and clears the connecting flag, which
 * lets DeviceScanThread resume checking.
 */
package ui.listeners;

import android.view.View;
import android.widget.Toast;

import com.lornevan.projector_source.R;
import com.lornevan.source.activity.SourceMainNewActivity;

public class DisconnectClickListener implements View.OnClickListener {
    
    public final SourceMainNewActivity activity;
    
    public DisconnectClickListener(SourceMainNewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // 断开连接
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread; the UI reset below does not wait for it to finish.
                activity.castEngine.disconnect(1);
            }
        }).start();
        if (activity.pingThread != null) {
            activity.pingThread.interrupt();
        }
        Toast.makeText(
                activity,
                activity.getString(R.string.text_main_activity_device_disconect),
                Toast.LENGTH_SHORT).show();
        // 恢复按鈕
        activity.castButtonLayout.setVisibility(View.VISIBLE);
        activity.firstButtonLayout.setVisibility(View.GONE);
        activity.secondButtonLayout.setVisibility(View.GONE);

        activity.connecting = false;
    }
}
