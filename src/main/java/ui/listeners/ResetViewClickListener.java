/*
 * Click handler that leaves the connection-error view. It hides the error view, shows the scan
 * view, and brings back the cast button row over the two connected-state rows. It also clears the
 * connecting flag so DeviceScanThread resumes polling.
 */
package ui.listeners;

import android.view.View;

import com.lornevan.source.activity.SourceMainNewActivity;

public class ResetViewClickListener implements View.OnClickListener {
    
    public final SourceMainNewActivity activity;

    public ResetViewClickListener(SourceMainNewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.connectErrorView.setVisibility(View.GONE);
        activity.scanView.setVisibility(View.VISIBLE);
        
        activity.castButtonLayout.setVisibility(View.VISIBLE);
        activity.firstButtonLayout.setVisibility(View.GONE);
        activity.secondButtonLayout.setVisibility(View.GONE);

        activity.connecting = false;
    }
}
