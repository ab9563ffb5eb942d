/*
 * Runs a screen that finds other devices on the local network, lists them, and starts or stops
 * casting to the ones the user ticks. A notify thread sends a probe every 3 s, both to a multicast
 * group and directly to devices added by QR scan. The multicast and unicast receive threads parse
 * replies and post each new IP to a main-thread handler, which adds it to the static device list.
 * A check thread removes devices that stop accepting TCP connections. The device list, selection
 * flag and casting flag are static, are changed under LOCK, and outlive the activity instance, so
 * a new instance rebuilds its screen from them.
 */
package com.lornevan.multidevice.source;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;
import com.lornevan.source.activity.PermissionEmptyActivity;
import com.lornevan.source.tcds.CaptureActivity;

import app.base.system.info.device.DeviceInfo;
import app.state.AppState;
import app.netutil.DataUtil;
import app.device.adapter.DeviceListAdapter;
import app.device.model.DeviceItem;
import app.projection.control.ProjectionControlServer;
import app.connection.tcp.DataConnectionThread;
import app.connection.tcp.TcpConnectionManager;
import app.multi.MultiData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityMultiDevice extends AppCompatActivity implements View.OnClickListener {
    public String logTag = "ActivityMultiDevice";
    /**
     * Shared monitor for deviceList and the selection state. The click handler, the message
     * handler, the check thread's removal and the unicast sender all hold it while changing or
     * walking the list.
     */
    public static final byte[] LOCK = {0};
    public LinearLayout backButton;
    /**
     * Static, so found devices survive a new activity instance and onCreate shows them again. Null
     * means nothing has been found yet; the handler creates the list on the first reply.
     */
    public static List<DeviceItem> deviceList;
    /**
     * Set by startProjection and cleared by stopDeviceSearch. onStart reads it to decide between
     * showing the stop label and starting the search threads.
     */
    public static boolean isCasting;
    public ImageView scanButton;
    public LinearLayout searchingLayout;
    public LinearLayout notFoundLayout;
    public ListView listView;
    public static boolean allSelected;
    public ImageView allRadioButton;
    public Button castButton;
    public DeviceListAdapter deviceAdapter;
    public DeviceCheckThread deviceCheckThread;
    public Handler handler;
    /**
     * A null field means that thread is not running. startSearchThreads only creates threads whose
     * field is null, so a second call does not open another socket on the same port.
     */
    public MulticastThread multicastThread;
    public UnicastThread unicastThread;
    public NotifyThread notifyThread;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;
            case R.id.scan: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Without the camera permission on Android 6.0 and later, this tap only makes
                    // the request. The scanner opens on a later tap, once the permission is held.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
                    Bundle bundle = new Bundle();
                    // onResume looks for this same ACTION value in the intent it handles; the
                    // other extras are scanner settings.
                    bundle.putString("ACTION", "ACTION_MULTICAST_SEARCH_DEVICE");
                    bundle.putBoolean("NEED_BEEP", true);
                    bundle.putBoolean("NEED_VIBRATION", true);
                    bundle.putBoolean("NEED_EXPOSURE", false);
                    bundle.putByte("FLASHLIGHT_MODE", (byte) 0);
                    bundle.putByte("ORIENTATION_MODE", (byte) 0);
                    intent.putExtra("SETTING_BUNDLE", bundle);
                    startActivity(intent);
                }
            }
            break;
            case R.id.all_radio: {
                // Sets or clears every device's selected flag in one step, depending on the
                // current state. It then swaps the icon and refreshes the adapter so the rows
                // redraw.
                synchronized (LOCK) {
                if (!allSelected && deviceList != null) {
                    for (DeviceItem deviceItem : deviceList) {
                        deviceItem.selected = true;
                    }
                    allRadioButton.setImageResource(R.drawable.svg_check_radio);
                } else if (allSelected && deviceList != null) {
                    for (DeviceItem deviceItem : deviceList) {
                        deviceItem.selected = false;
                    }
                    allRadioButton.setImageResource(R.drawable.svg_uncheck_radio);
                }
                allSelected = !allSelected;
                updateDeviceList(deviceList);
                }
            }
            break;
            case R.id.btn_cast:
                synchronized (LOCK) {
                // The button label serves as the casting state here: the start label means idle,
                // and any other label means a cast is running.
                if (castButton.getText().toString().equals(getString(R.string.start_cast))) {
                    boolean haveSelected = false;
                    if (deviceList != null && deviceList.size() > 0) {
                        for (DeviceItem deviceItem : deviceList) {
                            if (deviceItem.selected) {
                                haveSelected = true;
                                break;
                            }
                        }
                    }
                    // If no device is ticked, the break leaves the switch and nothing changes. For
                    // example, with three found devices and none selected, the label, colour and
                    // casting state all stay as they were.
                    if (!haveSelected) {
                        break;
                    }
                    castButton.setText(R.string.stop_cast);
                    castButton.setBackgroundResource(R.drawable.bg_fff44336_corner_45_stroke_fff44336);
                    startProjection();
                } else {
                    castButton.setText(R.string.start_cast);
                    castButton.setBackgroundResource(R.drawable.bg_2281e3_corner_45_stroke_2281e3);
                    // Stopping resets the label and colour first, then tears down the cast and
                    // resumes the search.
                    stopDeviceSearch();
                }
            }
            break;
        }
    }

    /**
     * Returns to searching. The server and sink teardown runs once a list exists, also when the
     * check thread has since removed every device from it.
     */
    public final void stopDeviceSearch() {
        // Cleared first, so an onStart that runs later restarts the search instead of showing the
        // stop label.
        isCasting = false;
        // Casting does not stop the search threads. This call therefore only creates those whose
        // field is null, for example after the activity was recreated during a cast.
        startSearchThreads();
        if (deviceList != null) {
            ProjectionControlServer server = ProjectionControlServer.getInstance(null);
            Log.w("ProjectionControlServer", "stop server.");
            server.closeServer();
            server.release();
            TcpConnectionManager manager = TcpConnectionManager.getInstance((MainApplication) getApplication());
            // dataLock keeps the manager's thread list fixed while each sink connection is
            // stopped. For each one, the flag is set, the socket is closed to unblock its I/O, and
            // the thread is interrupted. An exception on one sink is logged and the loop moves on
            // to the rest.
            synchronized (manager.dataLock) {
                List<DataConnectionThread> sinkThreads = manager.dataThreads;
                if (sinkThreads != null && sinkThreads.size() > 0) {
                    for (DataConnectionThread sinkThread : manager.dataThreads) {
                        try {
                            Log.i("ThreadTCPSocketConnectSink", "exit()");
                            sinkThread.stopped = true;
                            sinkThread.closeSocket();
                            sinkThread.interrupt();
                        } catch (Exception e) {
                            Log.e("MultiDeviceTCPConnectionManage", "disconnectRemoteDevice:", e);
                        }
                    }
                }
            }
            // Sound threads are stopped only after the control server and the data connections
            // have been shut down.
            TcpConnectionManager.getInstance((MainApplication) getApplication()).stopSoundThreads();
        }
    }

    /**
     * The first call creates the adapter around the given list; later calls swap its items and
     * notify it. Callers pass the static list, so the adapter and this class share one list
     * object, and every change to it needs this call before the rows redraw.
     */
    public void updateDeviceList(List<DeviceItem> deviceList) {
        if (deviceAdapter == null) {
            deviceAdapter = new DeviceListAdapter(getApplicationContext(), deviceList);
            listView.setAdapter(deviceAdapter);
        } else {
            deviceAdapter.items = deviceList;
            deviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_muti_device);

        backButton = findViewById(R.id.top_back);
        scanButton = findViewById(R.id.scan);
        allRadioButton = findViewById(R.id.all_radio);
        listView = findViewById(R.id.list_view);
        searchingLayout = findViewById(R.id.searching_device);
        notFoundLayout = findViewById(R.id.not_search_device);
        castButton = findViewById(R.id.btn_cast);
        backButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        allRadioButton.setOnClickListener(this);
        castButton.setOnClickListener(this);
        // Restores the select-all icon from the static flag, which may be left over from a
        // previous instance.
        if (allSelected) {
            allRadioButton.setImageResource(R.drawable.svg_check_radio);
        } else {
            allRadioButton.setImageResource(R.drawable.svg_uncheck_radio);
        }
        // A surviving list is shown at once. Otherwise the searching layout is shown until the
        // handler receives its first reply.
        if (deviceList != null) {
            updateVisibility(View.VISIBLE, View.GONE, View.GONE);
            updateDeviceList(deviceList);
        } else {
            updateVisibility(View.GONE, View.VISIBLE, View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(logTag, "onDestroy()");
        // Stops the three search threads. Each gets its flag set, and its socket closed to wake a
        // blocked receive; the notify thread gets an interrupt to end its wait. The fields are
        // nulled so startSearchThreads creates fresh threads next time. The check thread is not
        // handled here because onPause already stops it.
        if (notifyThread != null) {
            notifyThread.stopped = true;
            notifyThread.interrupt();
            notifyThread = null;
        }
        if (multicastThread != null) {
            multicastThread.stopped = true;
            multicastThread.closeSocket();
            multicastThread.interrupt();
            multicastThread = null;
        }
        if (unicastThread != null) {
            Log.i(logTag, "exit Unicast");
            unicastThread.stopped = true;
            unicastThread.closeSocket();
            unicastThread.interrupt();
            unicastThread = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The check thread lives only between onResume and onPause, so reachability probing runs
        // only while the screen is in front. The interrupt ends its 5 s sleep.
        if (deviceCheckThread != null) {
            deviceCheckThread.stopped = true;
            deviceCheckThread.interrupt();
            deviceCheckThread = null;
        }
    }

    /**
     * Compares IP strings one by one. A null or empty list gives false, and a null ip also gives
     * false because equals(null) is false. The check runs before a reply is posted and again in
     * the handler under LOCK, because the list can change in between.
     */
    public boolean containsDevice(String ip) {
        if (deviceList == null || deviceList.size() == 0) {
            return false;
        }
        for (DeviceItem deviceItem : deviceList) {
            if (deviceItem.ip.equals(ip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 开始投屏
     */
    public final void startProjection() {
        // Set before the list check, so the state is marked as casting even when no list exists.
        isCasting = true;
        if (deviceList != null && deviceList.size() > 0) {
            // The server singleton's encodeType is set before the permission flow begins.
            ProjectionControlServer.getInstance((MainApplication) getApplication()).encodeType = 1;
            // Hands the manager a copy of the selected devices, so later adds and removals by the
            // handler or the check thread do not change the set being cast to.
            ArrayList<DeviceItem> newList = new ArrayList<>();
            for (DeviceItem deviceItem : deviceList) {
                if (deviceItem.selected) {
                    newList.add(deviceItem);
                }
            }
            TcpConnectionManager.getInstance((MainApplication) getApplication()).devices = newList;
            // 申请投屏权限
            Context context = getApplicationContext();
            synchronized (PermissionEmptyActivity.lock) {
                // The lock keeps two callers from both passing this check. If a request with code
                // 312 is recent, only an error is logged. Otherwise the request is recorded,
                // projectionRequested is reset, and the permission activity is started with both
                // request codes as extras.
                if (PermissionEmptyActivity.isRecentRequest(312)) {
                    Log.e("PermissionEmptyActivity", "Duplicate requesting \"PERMISSION_REQUEST_CODE_PROJECTION\" permission. projectionRequestCode " + 3);
                } else {
                    Log.i("PermissionEmptyActivity", "start new activity to request \"PERMISSION_REQUEST_CODE_PROJECTION\" permission.");
                    PermissionEmptyActivity.updateRequestRecords(1, 312);
                    PermissionEmptyActivity.projectionRequested = false;
                    Intent intent = new Intent(context, PermissionEmptyActivity.class);
                    // Required because the activity is started from the application context rather
                    // than from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("KEY_PERMISSION_REQUEST", 312);
                    intent.putExtra("KEY_PROJECTION_REQUEST", 3);
                    context.startActivity(intent);
                }
            }
        }
    }

    public final void startSearchThreads() {
        // The receive threads are created before the notify thread, so the first probe round
        // already finds their sockets. NotifyThread reads the fields afresh each round and skips
        // any that are null.
        if (multicastThread == null) {
            multicastThread = new MulticastThread();
            multicastThread.start();
        }
        if (unicastThread == null) {
            unicastThread = new UnicastThread(getApplicationContext());
            unicastThread.start();
        }
        if (notifyThread == null) {
            notifyThread = new NotifyThread();
            notifyThread.start();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that onResume's getIntent sees the scan result, not the intent
        // that first launched this activity.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new check thread is created on each resume, because onPause ends and discards the
        // previous one.
        deviceCheckThread = new DeviceCheckThread();
        deviceCheckThread.start();

        Intent intent = getIntent();
        String action = intent.getStringExtra("ACTION");
        if (!TextUtils.isEmpty(action)) {
            // Clears the action on the intent so that a later onResume does not add the same scan
            // result a second time.
            intent.putExtra("ACTION", "");
            if (action.equals("ACTION_MULTICAST_SEARCH_DEVICE")) {
                boolean result = intent.getBooleanExtra("result", false);
                if (result) {
                    String ip = intent.getStringExtra("address");
                    // For example, a scan with result true and an address not yet listed posts a
                    // what=1 message with cast_mode 2. It then takes the same handler path as
                    // network replies. cast_mode 2 later selects this device for direct probes in
                    // notifyUnicastSink.
                    if (!containsDevice(ip)) {
                        Message msg = new Message();
                        msg.what = 1;
                        Bundle bundle = msg.getData();
                        bundle.putInt("cast_mode", 2);
                        bundle.putString("imei", intent.getStringExtra("imei"));
                        bundle.putString("name", intent.getStringExtra("name"));
                        bundle.putString("ip", intent.getStringExtra("address"));
                        handler.sendMessage(msg);
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(logTag, "onStart()");
        // Created before startSearchThreads and before onResume, so the receive threads and the
        // scan path always have a handler to post to. A what=1 message carries cast_mode, name and
        // ip; the imei is put in the bundle but not read here.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    Bundle bundle = msg.getData();
                    int castMode = bundle.getInt("cast_mode");
                    String name = bundle.getString("name");
                    String ip = bundle.getString("ip");
                    synchronized (LOCK) {
                    if (deviceList == null) {
                        deviceList = new ArrayList<>();
                    }
                    // Checked again under LOCK because the receive threads check without it. Two
                    // replies from the same IP can both pass that first check.
                    if (!containsDevice(ip)) {
                        DeviceItem device = new DeviceItem(1, castMode, name, ip, false, System.currentTimeMillis());
                        deviceList.add(device);
                        // The first device found switches the screen from the searching layout to
                        // the list.
                        if (listView.getVisibility() != View.VISIBLE) {
                            updateVisibility(View.VISIBLE, View.GONE, View.GONE);
                        }
                        updateDeviceList(deviceList);
                    }
                    }
                }
            }
        };
        // While a cast runs, the screen only shows the stop state, and the search is not restarted
        // from here.
        if (isCasting) {
            castButton.setText(R.string.stop_cast);
            castButton.setBackgroundResource(R.drawable.bg_fff44336_corner_45_stroke_fff44336);
        } else {
            startSearchThreads();
        }
    }

    /**
     * 检测设备，删除无法连接的设备
     */
    public class DeviceCheckThread extends Thread {
        public boolean stopped;

        @Override
        public void run() {
            super.run();
            // Each round copies the list under LOCK and then probes outside the lock. This way the
            // 2 s connect timeouts never hold the UI thread waiting on LOCK. For example, four
            // silent devices take up to 8 s of probing before the 5 s sleep.
            while (!stopped) {
                ArrayList<DeviceItem> unReachableList = null;
                ArrayList<DeviceItem> list = null;

                synchronized (LOCK) {
                    if (ActivityMultiDevice.deviceList != null && ActivityMultiDevice.deviceList.size() > 0) {
                        list = new ArrayList<>();
                        list.addAll(ActivityMultiDevice.deviceList);
                    }
                }
                //check if device exit
                if (list != null && list.size() > 0) {
                    for (DeviceItem deviceItem : list) {
                        Socket socket = new Socket();
                        try {
                            // Any IOException, such as a refusal, timeout or unreachable host,
                            // counts the device as gone. A successful connect is closed straight
                            // away in finally.
                            socket.connect(new InetSocketAddress(deviceItem.ip, 20059), 2000);
                        } catch (IOException e) {
                            if (unReachableList == null)
                                unReachableList = new ArrayList<>();
                            unReachableList.add(deviceItem);
                        } finally {
                            try {
                                socket.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                //remove unreachable device
                if (unReachableList != null) {
                    // Removed on the UI thread, with the list view told, since the adapter shows
                    // this same list.
                    final ArrayList<DeviceItem> unReachable = unReachableList;
                    // Removal matches by IP rather than by object, so every entry sharing an
                    // unreachable IP is dropped. Devices added after the snapshot are unaffected
                    // unless their IP matches.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (LOCK) {
                                if (ActivityMultiDevice.deviceList != null && ActivityMultiDevice.deviceList.size() > 0) {
                                    for (DeviceItem deviceItem : unReachable) {
                                        Iterator<DeviceItem> iterator = ActivityMultiDevice.deviceList.iterator();
                                        while (iterator.hasNext()) {
                                            DeviceItem item = iterator.next();
                                            if (deviceItem.ip.equals(item.ip)) {
                                                iterator.remove();
                                                Log.i(logTag, "remove device: " + item);
                                            }
                                        }
                                    }
                                    updateDeviceList(deviceList);
                                }
                            }
                        }
                    });
                }

                try {
                    // An interrupt during the sleep ends the thread at once. Otherwise the stopped
                    // flag ends it at the next loop test.
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    public class NotifyThread extends Thread {
        public boolean stopped;
        public final byte[] lock = {0};

        @Override
        public void run() {
            super.run();
            // Each round sends a multicast probe and direct probes, then waits up to 3 s on its
            // own lock. The thread fields are copied into locals so that onDestroy nulling them
            // mid-round has no effect. An interrupt during the wait is caught, and the loop then
            // rechecks stopped.
            while (!stopped) {
                try {
                    MulticastThread multicast = multicastThread;
                    if (multicast != null) {
                        multicast.sendMulticast();
                    }
                    UnicastThread unicast = unicastThread;
                    if (unicast != null) {
                        unicast.notifyUnicastSink();
                    }

                    synchronized (lock) {
                        lock.wait(3000L);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class MulticastThread extends Thread {
        public MulticastSocket socket;
        public InetAddress groupAddress;
        public boolean stopped;

        public MulticastThread() {
            try {
                // Port 20060 is also the group destination port in sendMulticast, so this one
                // socket sends probes and receives replies on the group. A TTL of 3 limits how
                // many router hops the probes travel.
                socket = new MulticastSocket(20060);
                socket.setTimeToLive(3);
                groupAddress = InetAddress.getByName("239.0.0.200");
                socket.joinGroup(groupAddress);
            } catch (IOException e) {
                Log.e(logTag, "init MulticastSocket:", e);
            }
        }

        @Override
        public void run() {
            super.run();
            // One buffer and packet are reused for every datagram; MultiData receives the whole
            // 1024-byte array.
            byte[] receiveBuf = new byte[1024];
            DatagramPacket packet = new DatagramPacket(receiveBuf, receiveBuf.length);
            while (!stopped) {
                MulticastSocket receiveSocket = socket;
                if (receiveSocket == null) {
                    break;
                }
                try {
                    // Blocks until a datagram arrives. When closeSocket runs from onDestroy,
                    // receive throws, stopped suppresses the log, and the loop ends.
                    receiveSocket.receive(packet);
                } catch (Exception e) {
                    if (!stopped)
                        Log.e(logTag, "MulticastSocket receive:", e);
                    break;
                }
                MultiData multiData = null;
                try {
                    multiData = new MultiData(packet.getData());
                    // 84 is the probe command this class sends itself, so probes heard on the
                    // group are ignored, as is 86. A payload under command 85 carries the device
                    // name, then the imei.
                    switch (multiData.command) {
                        case 84:
                        case 86:
                            break;
                        case 85: {
                            ByteArrayInputStream bais = new ByteArrayInputStream(multiData.payload);
                            String deviceName = DataUtil.readString(bais);
                            String imei = DataUtil.readString(bais);
                            // A reply carrying this device's own imei is dropped, so the device
                            // never lists itself.
                            if (!imei.equals(DeviceInfo.getImei(getApplicationContext()))) {
                                if (!containsDevice(packet.getAddress().getHostAddress())) {
                                    if (AppState.debug)
                                        Log.i(logTag, "(Multicast)Multi device search result: remote address " + packet.getAddress() + ", " + deviceName + ", " + imei);
                                    Message msg = new Message();
                                    msg.what = 1;
                                    Bundle bundle = msg.getData();
                                    bundle.putInt("cast_mode", 1);
                                    bundle.putString("imei", imei);
                                    bundle.putString("name", deviceName);
                                    bundle.putString("ip", packet.getAddress().getHostAddress());
                                    handler.sendMessage(msg);
                                }
                            }
                        }
                        break;
                        default:
                            Log.e(logTag, "### unknown command: " + multiData.command);
                            break;
                    }
                } catch (Exception e) {
                    Log.e(logTag, "(Multicast)handle " + multiData.toString() + ":", e);
                }
            }
            // Also covers the case where the loop ends on a receive error without onDestroy. The
            // synchronized null check turns a second close into a no-op.
            closeSocket();
        }

        public final void closeSocket() {
            synchronized (this) {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            }
        }

        /**
         * Builds the frame as four header ints followed by the imei payload. For example, a
         * 20-byte payload gives a 36-byte datagram, sent to the group on port 20060.
         */
        public void sendMulticast() {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataUtil.writeString(baos, DeviceInfo.getImei(getApplicationContext()));
                int requestId = MultiData.nextId();
                byte[] payload = baos.toByteArray();
                int payloadLength = payload != null ? payload.length : 0;

                // header: request id, command, reserved, payload length
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                data.write(DataUtil.intToBytes(requestId));
                data.write(DataUtil.intToBytes(84));
                data.write(DataUtil.intToBytes(0));
                data.write(DataUtil.intToBytes(payloadLength));
                if (payload != null) {
                    data.write(payload);
                }
                byte[] buf = data.toByteArray();
                int length = payload != null ? 16 + payload.length : 16;
                DatagramPacket packet = new DatagramPacket(buf, length, groupAddress, 20060);
                // Sends four identical copies 5 ms apart; UDP may drop any one of them.
                for (int i = 0; i < 4; i++) {
                    socket.send(packet);
                    Thread.sleep(5);
                }
            } catch (Exception e) {
                Log.e(logTag, "send multicast:", e);
            }
        }
    }

    public class UnicastThread extends Thread {
        public boolean stopped;
        public DatagramSocket socket;
        public DatagramPacket receivePacket;

        public UnicastThread(Context context) {
            try {
                // Replies to direct probes arrive on port 20063; the probes themselves go to port
                // 20062 on each device.
                socket = new DatagramSocket(20063);
                byte[] rcvBuf = new byte[1024];
                receivePacket = new DatagramPacket(rcvBuf, 0, rcvBuf.length);
            } catch (Exception e) {
                Log.e(logTag, "init Unicast:", e);
            }
        }

        @Override
        public void run() {
            super.run();
            // receivePacket stays null if the socket could not be opened, and the loop then never
            // runs.
            while (!stopped && receivePacket != null) {
                try {
                    socket.receive(receivePacket);
                    // Reads the four header ints, keeping only the command; everything after the
                    // 16 header bytes in the buffer becomes the payload. Only command 85 is
                    // handled, and others are ignored without a log.
                    ByteBuffer buffer = ByteBuffer.wrap(receivePacket.getData());
                    buffer.getInt(); // request id
                    int command = buffer.getInt();
                    buffer.getInt(); // reserved
                    buffer.getInt(); // payload length
                    byte[] payLoad = null;
                    if (buffer.hasRemaining()) {
                        payLoad = new byte[buffer.remaining()];
                        buffer.get(payLoad);
                    }
                    switch (command) {
                        case 85: {
                            ByteArrayInputStream bais = new ByteArrayInputStream(payLoad);
                            String deviceName = DataUtil.readString(bais);
                            String imei = DataUtil.readString(bais);

                            if (AppState.debug)
                                Log.i(logTag, "(Unicast)Multi device search result: remote address " + receivePacket.getAddress() + ", " + deviceName + ", " + imei);
                            // Applies the same filters as the multicast path, and the device is
                            // recorded with cast_mode 1.
                            if (!imei.equals(DeviceInfo.getImei(getApplicationContext())) && !containsDevice(receivePacket.getAddress().getHostAddress())) {
                                Message msg = new Message();
                                msg.what = 1;
                                Bundle bundle = msg.getData();
                                bundle.putInt("cast_mode", 1);
                                bundle.putString("imei", imei);
                                bundle.putString("name", deviceName);
                                bundle.putString("ip", receivePacket.getAddress().getHostAddress());
                                handler.sendMessage(msg);
                            }
                        }
                        break;
                    }
                } catch (Exception e) {
                    // An error on one datagram is logged and the loop continues. After onDestroy
                    // has set stopped and closed the socket, the failure is silent and the loop
                    // test ends the thread.
                    if (!stopped) {
                        Log.e(logTag, "(Unicast)Multi device search:", e);
                    }
                }
            }
            closeSocket();
        }

        public final void closeSocket() {
            synchronized (this) {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            }
        }

        public void notifyUnicastSink() {
            // Read once: onDestroy or a failed open leaves the field null. LOCK keeps the list
            // still while it is walked.
            DatagramSocket sendSocket = socket;
            synchronized (LOCK) {
            if (sendSocket != null && deviceList != null && deviceList.size() > 0) {
                for (DeviceItem item : deviceList) {
                    // Only devices added by QR scan (cast_mode 2) get a direct probe; the others
                    // are reached by multicast. Each gets one copy of the same frame that
                    // sendMulticast builds. A failure for one device is logged, and the rest are
                    // still sent.
                    if (item.castMode == 2) {
                        try {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            DataUtil.writeString(baos, DeviceInfo.getImei(getApplicationContext()));
                            int requestId = MultiData.nextId();
                            byte[] payload = baos.toByteArray();
                            int payloadLength = payload != null ? payload.length : 0;

                            // header: request id, command, reserved, payload length
                            ByteArrayOutputStream data = new ByteArrayOutputStream();
                            data.write(DataUtil.intToBytes(requestId));
                            data.write(DataUtil.intToBytes(84));
                            data.write(DataUtil.intToBytes(0));
                            data.write(DataUtil.intToBytes(payloadLength));
                            if (payload != null) {
                                data.write(payload);
                            }
                            byte[] buf = data.toByteArray();
                            int length = 16;
                            if (payload != null) {
                                length = 16 + payload.length;
                            }
                            InetAddress address = InetAddress.getByName(item.ip);
                            DatagramPacket packet = new DatagramPacket(buf, length, address, 20062);
                            sendSocket.send(packet);
                        } catch (IOException e) {
                            Log.e(logTag, "notify Sink start display Source screen by direct IP:", e);
                        }
                    }
                }
            }
            }
        }
    }

    /**
     * The arguments set, in order, the list, the searching layout and the not-found layout.
     */
    public void updateVisibility(int showListView, int showSearching, int showNotFound) {
        listView.setVisibility(showListView);
        searchingLayout.setVisibility(showSearching);
        notFoundLayout.setVisibility(showNotFound);
    }
}
