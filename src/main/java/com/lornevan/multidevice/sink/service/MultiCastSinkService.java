package com.lornevan.multidevice.sink.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import core.base.support.tools.device.DeviceInfo;
import app.state.AppState;
import app.netutil.DataUtil;
import app.multi.MultiData;
import app.audio.ConnectionManager;
import app.sockettest.SocketTestServer;
import audio.socket.SocketServerManager;

import com.lornevan.multidevice.sink.activity.ActivityScreenShow;
import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;
import com.lornevan.source.activity.SourceMainNewActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class MultiCastSinkService extends Service {

    /**
     * Kept so onDestroy can reach each thread's socket; both stay null until onCreate runs.
     */
    public MulticastSinkThread multicastThread;
    public UdpSinkThread udpThread;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("MultiCastSinkService", "onCreate()");

        // Title and text come from the same string resource, so the notification shows the same
        // words twice.
        String title = getString(R.string.backgroud_service_run);
        String content = getString(R.string.backgroud_service_run);
        Notification notification = null;
        // From API 26 a notification must name a channel; the channel id is the package name, and
        // the builder below uses the same id so the notification is posted to this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(getPackageName(), title, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            Intent intent2 = new Intent(getApplicationContext(), SourceMainNewActivity.class);
            // REORDER_TO_FRONT brings an existing SourceMainNewActivity forward instead of
            // stacking a new copy when the notification is tapped.
            intent2.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pi = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE is required for pending intents when targeting API 31 and up;
                // FLAG_UPDATE_CURRENT reuses the one pending intent for request code 0 and
                // refreshes its extras.
                pi = PendingIntent.getActivity(getApplicationContext(), 0, intent2, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pi = PendingIntent.getActivity(getApplicationContext(), 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getPackageName());
            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(R.mipmap.td_logo);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.td_logo));
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(content);
            notificationBuilder.setContentIntent(pi);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            notification = notificationBuilder.build();
        } else {
            // Below API 26 no channel exists, so DeviceInfo.buildNotification receives the same
            // title, text and icon instead.
            String packageName = getPackageName();
            notification = DeviceInfo.buildNotification(getApplicationContext(), title, content, null, BitmapFactory.decodeResource(getResources(), R.mipmap.td_logo), R.mipmap.td_logo, false);
        }
        notification.flags = 0x00000002;
        notification.flags = 0x00000022;
        notification.flags = 0x00000062;
        // startForeground ties the service's life to the visible notification with id 12, so the
        // system is less likely to stop it while the threads listen.
        startForeground(12, notification);
        // Each thread opens its own socket inside run, so onCreate does not block on the network.
        multicastThread = new MulticastSinkThread();
        multicastThread.start();
        udpThread = new UdpSinkThread();
        udpThread.start();
        startServers();
    }

    /**
     * The TCP servers that senders connect to, started once for the process: 1:1 on 20057 (its
     * sound server on 20058 opens on cmd 94), one-to-many on 20066 (sound on 20067 the same way)
     * and the reachability probe on 20059. Both managers get the application, which their client
     * threads start the screens from.
     */
    public void startServers() {
        MainApplication app = (MainApplication) getApplication();
        SocketServerManager oneToOne = SocketServerManager.getInstance(app);
        // The managers are singletons that outlive this service, so the null check lets a
        // recreated service reuse the running listener instead of starting a second one on the
        // same port.
        if (oneToOne.listenThread == null) {
            oneToOne.listenThread = oneToOne.new ConnectionListenerThread();
            oneToOne.listenThread.start();
        }
        ConnectionManager oneToMany = ConnectionManager.getInstance(app);
        if (oneToMany.socketServerThread == null) {
            oneToMany.socketServerThread = oneToMany.new SocketServerThread();
            oneToMany.socketServerThread.start();
        }
        // A Thread can be started only once; start on a thread past NEW throws
        // IllegalThreadStateException, so this check lets a recreated service skip it.
        if (SocketTestServer.getInstance().getState() == Thread.State.NEW) {
            SocketTestServer.getInstance().start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // Closing a DatagramSocket makes a receive blocked on it throw a SocketException, which is
        // how each receiver loop ends.
        if (multicastThread != null) {
            java.net.MulticastSocket ms = multicastThread.multicastSocket;
            if (ms != null) {
                ms.close();
            }
        }
        if (udpThread != null) {
            DatagramSocket ds = udpThread.socket;
            if (ds != null) {
                ds.close();
            }
        }
        super.onDestroy();
    }

    /**
     * Each kind of multicast request is throttled on its own timestamp with minIntervalMs of 2000.
     * Example: with lastBroadcastTime at 0, the first 84 passes. A second one 1500 ms later fails
     * because 1500 is not above 2000. One 2500 ms after the first passes and resets the clock.
     */
    public class MulticastSinkThread extends Thread {
        public java.net.MulticastSocket multicastSocket;
        public java.net.InetAddress groupAddress;
        public long minIntervalMs = 2000;
        public long lastBroadcastTime = 0L;
        public long lastShowTime = 0L;
        public long lastAlertTime = 0L;

        @Override
        public void run() {
            try {
                // Binding to 20060 means this socket also receives the 85 replies it and other
                // devices send to the group, and case 85 drops them.
                multicastSocket = new java.net.MulticastSocket(20060);
                // A TTL of 3 lets the group datagrams cross at most three router hops.
                multicastSocket.setTimeToLive(3);
                groupAddress = java.net.InetAddress.getByName("239.0.0.200");
                multicastSocket.joinGroup(groupAddress);
            } catch (Exception e) {
                Log.e("MultiCastSinkService", "init MulticastSocket:", e);
                return;
            }
            // One 1024-byte buffer and packet are reused for every receive; a longer datagram is
            // cut to 1024 bytes.
            byte[] data = new byte[1024];
            java.net.DatagramPacket packet = new java.net.DatagramPacket(data, data.length);
            while (true) {
                MultiData mData = null;
                try {
                    multicastSocket.receive(packet);
                } catch (Exception e) {
                    Log.e("MultiCastSinkService", "MulticastSocket receive:", e);
                    if (multicastSocket != null) {
                        multicastSocket.close();
                        multicastSocket = null;
                    }
                    break;
                }
                try {
                    // getData returns the receive buffer itself, so the parse has to finish before
                    // the next receive overwrites it.
                    data = packet.getData();
                    mData = new MultiData(data);
                    if (AppState.debug) {
                        Log.i("MultiCastSinkService", "receive(" + packet.getAddress().getHostAddress() + "): " + mData.toString());
                    }
                    // requests sent by this device itself are ignored
                    switch (mData.command) {
                        case 84:
                            // The payload starts with the sender's device name as a DataUtil
                            // string; since the check is by name only, another device reporting
                            // the same name is ignored too.
                            ByteArrayInputStream reader = new ByteArrayInputStream(mData.payload);
                            String theName = DataUtil.readString(reader);
                            if (!DeviceInfo.getDeviceName(getApplicationContext()).equals(theName)) {
                                long now = System.currentTimeMillis();
                                if (now - lastBroadcastTime > minIntervalMs) {
                                    lastBroadcastTime = now;
                                    // The reply goes to the whole group, not to the sender, so
                                    // every listener on 20060 sees it; the packet is only used for
                                    // the debug log.
                                    sendDeviceItemBroadcast(packet);
                                }
                            }
                            break;
                        case 85:
                            break;
                        case 86:
                            reader = new ByteArrayInputStream(mData.payload);
                            theName = DataUtil.readString(reader);
                            if (!DeviceInfo.getDeviceName(getApplicationContext()).equals(theName)) {
                                long now = System.currentTimeMillis();
                                if (now - lastShowTime > minIntervalMs) {
                                    lastShowTime = now;
                                    Context context = getApplicationContext();
                                    Intent i = new Intent(context, ActivityScreenShow.class);
                                    // NEW_TASK is needed because the activity is started from a
                                    // service context rather than from an activity.
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // Mode 1 marks a start that came from the multicast group; the
                                    // unicast thread passes 2.
                                    i.putExtra("udp_cast_model", 1);
                                    startActivity(i);
                                }
                            }
                            break;
                        case 90:
                            reader = new ByteArrayInputStream(mData.payload);
                            theName = DataUtil.readString(reader);
                            if (!DeviceInfo.getDeviceName(getApplicationContext()).equals(theName)) {
                                long now = System.currentTimeMillis();
                                if (now - lastAlertTime > minIntervalMs) {
                                    lastAlertTime = now;
                                }
                            }
                            break;
                        default:
                            Log.e("MultiCastSinkService", "### unknown command: " + mData.command);
                            break;
                    }
                } catch (Exception e) {
                    Log.e("MultiCastSinkService", "handle " + mData.toString() + ":", e);
                }
            }
        }

        /**
         * Builds the 85 reply: the payload is two DataUtil strings, the model and then the device
         * name, after a header of four intToBytes values. Example: a 30-byte payload gives 30 + 16
         * = 46 bytes on the wire. The id comes from MultiData.nextId, so each reply carries a
         * fresh one.
         */
        public final void sendDeviceItemBroadcast(java.net.DatagramPacket packet) {
            try {
                String pName = android.os.Build.MODEL;
                String sName = DeviceInfo.getDeviceName(getApplicationContext());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataUtil.writeString(bos, pName);
                DataUtil.writeString(bos, sName);

                int uid = MultiData.nextId();
                byte[] payload = bos.toByteArray();
                int pLen = payload != null ? payload.length : 0;
                // 16-byte header: id, command 85, 0, payload length; then the payload
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(DataUtil.intToBytes(uid));
                baos.write(DataUtil.intToBytes(85));
                baos.write(DataUtil.intToBytes(0));
                baos.write(DataUtil.intToBytes(pLen));
                if (payload != null) {
                    baos.write(payload);
                }
                byte[] packetData = baos.toByteArray();
                // pLen is reused as the datagram length, header included, which equals
                // packetData.length.
                pLen = payload != null ? payload.length + 16 : 16;
                java.net.DatagramPacket replyPacket = new java.net.DatagramPacket(packetData, pLen, groupAddress, 20060);
                // Sent from the listening socket itself, so the source port is 20060 and this
                // device's own receiver also gets the reply.
                multicastSocket.send(replyPacket);
                if (AppState.debug) {
                	Log.i("MultiCastSinkService", "sendDeviceItemBroadcast-> remote ip " + packet.getAddress().getHostAddress() + ", port " + packet.getPort());
                }
            } catch (Exception e) {
                Log.e("MultiCastSinkService", "sendDeviceItemBroadcast:", e);
            }
        }
    }

    /**
     * Serves direct unicast requests on port 20062. Unlike the multicast thread it has no
     * throttling or name check, so every 84 is answered and every 86 starts the activity.
     */
    public class UdpSinkThread extends Thread {
        public DatagramSocket socket;

        @Override
        public void run() {
            super.run();
            byte[] data = new byte[1024];
            DatagramPacket packet = new DatagramPacket(data, data.length);
            try {
                // If the port cannot be bound the thread ends at once and never retries.
                socket = new DatagramSocket(20062);
            } catch (java.net.SocketException e) {
                Log.e("MultiCastSinkService", "init mDatagramSocket:", e);
                return;
            }

            while (true) {
                MultiData mData = null;
                try {
                    socket.receive(packet);
                } catch (Exception e) {
                    Log.e("MultiCastSinkService", "MulticastSocket receive:", e);
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                    break;
                }
                try {
                    mData = new MultiData(packet.getData());
                    switch (mData.command) {
                        case 86: {
                            Intent intentStop = new Intent(getApplicationContext(), ActivityScreenShow.class);
                            intentStop.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Mode 2 lets ActivityScreenShow tell a unicast request from a
                            // multicast one.
                            intentStop.putExtra("udp_cast_model", 2);
                            startActivity(intentStop);
                            break;

                        }
                        case 90:
                            break;
                        case 84:
                            // Answered straight to the requester, unlike the multicast path, which
                            // answers the group.
                            sendDeviceItemReply(packet);
                            break;
                        default:
                            Log.e("MultiCastSinkService", "### unknown command: " + mData.command);
                            break;
                    }
                } catch (Exception e) {
                    Log.e("MultiCastSinkService", "handle " + mData.toString() + ":", e);
                }
            }
        }

        /**
         * Sends the same 85 packet layout as sendDeviceItemBroadcast, but unicast to the
         * requester's address on port 20063, whatever port the request came from. Each call opens
         * a new socket, and the finally block closes it whether the send worked or threw.
         */
        public final void sendDeviceItemReply(java.net.DatagramPacket packet) {
            DatagramSocket sendSocket = null;
            try {
                String pName = android.os.Build.MODEL;
                String sName = DeviceInfo.getDeviceName(getApplicationContext());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataUtil.writeString(bos, pName);
                DataUtil.writeString(bos, sName);

                int uid = MultiData.nextId();
                byte[] payload = bos.toByteArray();
                int pLen = payload != null ? payload.length : 0;

                // An unbound DatagramSocket gets an ephemeral port, so the reply's source port is
                // not 20062, and the receiving socket stays free for incoming requests.
                sendSocket = new DatagramSocket();
                // 16-byte header: id, command 85, 0, payload length; then the payload
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(DataUtil.intToBytes(uid));
                baos.write(DataUtil.intToBytes(85));
                baos.write(DataUtil.intToBytes(0));
                baos.write(DataUtil.intToBytes(pLen));
                if (payload != null) {
                    baos.write(payload);
                }
                byte[] packetData = baos.toByteArray();
                pLen = payload != null ? payload.length + 16 : 16;
                // Only the sender's address is kept; its source port is dropped in favor of the
                // fixed reply port 20063.
                InetAddress sendAddr = packet.getAddress();
                java.net.DatagramPacket replyPacket = new java.net.DatagramPacket(packetData, pLen, sendAddr, 20063);
                sendSocket.send(replyPacket);
                if (AppState.debug) {
                    Log.i("MultiCastSinkService", "sendDeviceItemBroadcast2-> remote ip " + packet.getAddress().getHostAddress() + ", port " + packet.getPort());
                }
            } catch (Exception e) {
                Log.e("MultiCastSinkService", "sendDeviceItemBroadcast2:", e);
            } finally {
                if (sendSocket != null) {
                    sendSocket.close();
                }
            }
        }
    }
}
