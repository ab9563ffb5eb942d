/*
 * Background poller that wakes every three seconds while activity.alive is true and skips its
 * check while activity.connecting is set. It compares the static SourceMainNewActivity.deviceList
 * with the devices in activity.actionSheet. It sends message 0 to activity.actionHandler for each
 * listed device, matched by both name and address, that is missing from the sheet. It sends
 * message 1 when deviceList is empty.
 */
package ui.listeners;

import app.projector.usbshare.DeviceListDialog.DeviceInfo;
import com.lornevan.source.activity.SourceMainNewActivity;

import java.util.Map;

public class DeviceScanThread extends Thread {
    
    public final SourceMainNewActivity activity;

    public DeviceScanThread(SourceMainNewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        while (activity.alive)
        {
            try
            {
                // Interrupts are swallowed, so interrupting the thread only cuts the current sleep
                // short. The loop ends only when activity.alive turns false.
                Thread.sleep(3000);
            } catch (InterruptedException e)
            {
            }

            if (!activity.connecting)
            {
                if (SourceMainNewActivity.deviceList.size() > 0)
                {
                    boolean contain;
                    for (Map<String, Object> data : SourceMainNewActivity.deviceList)
                    {
                        contain = false;
                        String name = (String) data.get("name"),
                                address = (String) data.get("address");

                        for (DeviceInfo info : activity.actionSheet.devices)
                        {
                            String gname = info.name,
                                    gaddress = info.address;
                            if (gname.equals(name) && gaddress.equals(address))
                            {
                                contain = true;
                            }
                        }

                        if (!contain)
                        {
                            // Sent once per missing device, so three unseen devices in one pass
                            // produce three messages.
                            activity.actionHandler.sendEmptyMessage(0);
                        }
                    }

                } else
                {
                    activity.actionHandler.sendEmptyMessage(1);
                }
            }
        }
    }
}
