/*
 * A settings screen with three tabs (cast, sound, display), each a fragment built once and swapped
 * in one shared container by showFragment. The three tab buttons and the back bar all go to
 * onClick, which picks the fragment to show or closes the screen. The screen keeps a single
 * reusable Toast, which finish cancels. Two helper checks report connection status: one reads the
 * TCP manager's list of data threads, and the other reads the source activity's static device name
 * together with the projection state.
 */
package com.lornevan.showscreen.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.connection.tcp.DataConnectionThread;
import app.connection.tcp.TcpConnectionManager;
import app.projection.client.ProjectionManager;
import app.projector.settings.CastSettingsFragment;
import app.projector.settings.DisplaySettingsFragment;
import app.projector.settings.SoundSettingsFragment;

import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;
import com.lornevan.source.activity.SourceMainNewActivity;

import java.util.List;

public class ActivitySetting extends AppCompatActivity implements View.OnClickListener {
    public FragmentManager fragmentManager;
    public SoundSettingsFragment soundFragment;
    public CastSettingsFragment castSetFragment;
    public DisplaySettingsFragment displayFragment;
    /**
     * The fragment now visible in fragment_container. showFragment compares against it to choose
     * between swapping, adding for the first time, or doing nothing.
     */
    public Fragment currentFragment;
    public LinearLayout topBackLayout;
    public int userId;
    public Button castSetButton;
    public Button soundSetButton;
    public Button displaySetButton;
    public Toast toast;
    public MainApplication app;

    public ActivitySetting() {
        this.fragmentManager = this.getSupportFragmentManager();
    }

    /**
     * Cancels the shared toast as the screen closes so a pending message does not stay up
     * afterward. Clearing the field makes a later showToast build a new one.
     */
    public void finish() {
        super.finish();
        if (this.toast != null) {
            this.toast.cancel();
            this.toast = null;
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        // The tabs' fragments take constructor arguments, so none is restored from the saved state;
        // all three are built again below.
        super.onCreate(null);
        this.setContentView(R.layout.activity_setting);
        this.app = (MainApplication)this.getApplication();
        // The application's retryCount is stored as userId and passed to all three fragments
        // below.
        this.userId = ((MainApplication)this.getApplication()).retryCount;
        this.fragmentManager = this.getSupportFragmentManager();
        // The three fragments are created once per onCreate and then only hidden or shown.
        // Switching tabs therefore keeps each fragment's views and state instead of rebuilding
        // them.
        this.castSetFragment = new CastSettingsFragment(this, this.userId);
        this.soundFragment = new SoundSettingsFragment(this, this.userId);
        this.displayFragment = new DisplaySettingsFragment(this, this.userId);
        this.topBackLayout = this.findViewById(R.id.top_back);
        this.castSetButton = this.findViewById(R.id.cast_set);
        this.soundSetButton = this.findViewById(R.id.sound_set);
        this.displaySetButton = this.findViewById(R.id.display_set);
        this.topBackLayout.setOnClickListener(this);
        this.castSetButton.setOnClickListener(this);
        this.soundSetButton.setOnClickListener(this);
        this.displaySetButton.setOnClickListener(this);
        // The cast tab is the first one visible.
        this.showFragment(this.castSetFragment);
    }

    /**
     * True only when the TCP manager's dataThreads list exists and holds at least one thread. The
     * list is read under dataLock, the lock the manager's own field provides.
     */
    public boolean hasConnectedDevices() {
        TcpConnectionManager tm = TcpConnectionManager.getInstance(null);
        synchronized (tm.dataLock) {
            List<DataConnectionThread> list = tm.dataThreads;
            return (list != null && list.size() > 0);
        }
    }

    /**
     * Needs three things to be true: a device name is set, it differs from the one literal name
     * compared here, and the projection manager's state equals 1. The name is logged on every
     * call.
     */
    public boolean isConnectedToRemoteDevice() {
        String remoteDeviceName = SourceMainNewActivity.deviceName;
        Log.i("---", "remoteDeviceName " + remoteDeviceName);
        return remoteDeviceName != null && !remoteDeviceName.equals("SIGMA-PC") && ProjectionManager.getInstance(this).state == 1;
    }

    public final void showFragment(Fragment fragment) {
        FragmentManager manager = this.fragmentManager;
        FragmentTransaction transaction = manager.beginTransaction();
        // Switching to a different fragment hides the current one. The new fragment is then added
        // on its first use, or shown if an earlier call already added it.
        if (this.currentFragment != null && this.currentFragment != fragment) {
            // already attached to a host and added: show it instead of adding it again
            boolean isAdded = fragment.isAdded();
            transaction.hide(this.currentFragment);
            if (!isAdded) {
                transaction.add(R.id.fragment_container, fragment);
            } else {
                transaction.show(fragment);
            }

            transaction.commit();
            this.currentFragment = fragment;
        } else if (this.currentFragment == null) {
            this.currentFragment = fragment;
            boolean isAdded = fragment.isAdded();
            if (!isAdded) {
                transaction.add(R.id.fragment_container, fragment);
            } else {
                transaction.show(fragment);
            }

            // Passing the fragment that is already current matches neither branch. The begun
            // transaction is never committed and nothing changes.
            transaction.commit();
        }

    }

    /**
     * A single Toast is reused, so rapid messages replace its text instead of queuing.
     */
    public void showToast(String toastStr) {
        if (this.toast == null) {
            this.toast = Toast.makeText(this.getApplicationContext(), toastStr, Toast.LENGTH_SHORT);
        } else {
            this.toast.setText(toastStr);
            this.toast.setDuration(0);
        }

        this.toast.show();
    }

    public void onClick(View view) {
        // Ids not listed leave index at -1, so the second switch matches no case and nothing
        // happens.
        byte index = -1;
        switch(view.getId()) {
            case R.id.top_back:
                // The back bar closes the screen and returns before the tab switch is reached.
                this.finish();
                return;
            case R.id.cast_set:
                index = 0;
                break;
            case R.id.sound_set:
                index = 1;
                break;
            case R.id.display_set:
                index = 2;
                break;
        }

        switch(index) {
            case 0:
                this.showFragment(this.castSetFragment);
                break;
            case 1:
                this.showFragment(this.soundFragment);
                break;
            case 2:
                this.showFragment(this.displayFragment);
        }

    }
}
