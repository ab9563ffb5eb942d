/*
 * Process-wide registry of per-device TCP links: a device list plus one DataConnectionThread and
 * one SoundConnectionThread for each device. startDataThreads and startSoundThreads spawn one
 * thread per entry in devices, which must be set first. When a connection fails, the threads call
 * back removeDevice, removeDataThread or removeSoundThread. broadcastPacket queues one packet on
 * every data thread, and sendInt and sendIntStringInt build such packets. dataLock guards devices
 * and dataThreads, soundLock guards soundThreads, and startSoundThreads takes dataLock before
 * soundLock.
 */
package app.connection.tcp;

import android.util.Log;

import com.lornevan.source.MainApplication;

import app.device.model.DeviceItem;
import app.multi.MultiData;
import app.netutil.DataUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TcpConnectionManager {
    public static TcpConnectionManager instance;
    public MainApplication application;
    public List<DataConnectionThread> dataThreads;
    public List<SoundConnectionThread> soundThreads;
    public List<DeviceItem> devices;
    public final byte[] dataLock = new byte[0];
    public final byte[] soundLock = new byte[0];

    /**
     * Creates the singleton on the first call. A non-null argument replaces the stored
     * application, so callers that pass null, as the connection threads do, keep the existing one.
     */
    public static synchronized TcpConnectionManager getInstance(MainApplication application2) {
        if (instance == null) {
            instance = new TcpConnectionManager();
        }
        if (application2 != null) {
            instance.application = application2;
        }
        return instance;
    }

    public void stopSoundThreads() {
        synchronized (soundLock) {
            // Threads are not removed here. A thread whose read then fails unregisters itself
            // through removeSoundThread, which waits on soundLock until this loop finishes.
            if (soundThreads != null) {
                if (soundThreads.size() > 0) {
                    for (SoundConnectionThread t : soundThreads) {
                        Log.i("ThreadTCPSoundSocketConnectSink", "exit()");
                        t.stopped = true;
                        t.closeSocket();
                        t.interrupt();
                    }
                }
            }
        }
    }


    public void removeDevice(DeviceItem d) {
        synchronized (dataLock) {
            if (devices != null) {
                if (devices.size() > 0) {
                    for (DeviceItem item : devices) {
                        // Matches on the ip field and removes only the first match; the break
                        // leaves the loop right after the remove, before the iterator runs again.
                        if (item.ip == d.ip) {
                            devices.remove(item);
                            break;
                        }
                    }
                }
            }
        }
    }

    public void removeDataThread(DataConnectionThread t) {
        synchronized (dataLock) {
            if (dataThreads != null) {
                if (dataThreads.size() > 0) {
                    for (DataConnectionThread item : dataThreads) {
                        // Removes the first data thread whose device ip matches that of t's
                        // device.
                        if (item.device.ip == t.device.ip) {
                            dataThreads.remove(item);
                            break;
                        }
                    }
                }
            }
        }
    }

    public void removeSoundThread(SoundConnectionThread t) {
        synchronized (soundLock) {
            if (soundThreads != null) {
                if (soundThreads.size() > 0) {
                    for (SoundConnectionThread item : soundThreads) {
                        if (item.device.ip == t.device.ip) {
                            soundThreads.remove(item);
                            break;
                        }
                    }
                }
            }
        }
    }

    public final void broadcastPacket(MultiData data) {
        synchronized (dataLock) {
            if (dataThreads != null) {
                if (dataThreads.size() > 0) {
                    for (DataConnectionThread item : dataThreads) {
                        try {
                            // add throws when this thread's queue already holds 50 packets; the
                            // packet is then dropped for that device only, and the other threads
                            // still get the same MultiData object.
                            item.sendQueue.add(data);
                        } catch (Exception e) {
                            Log.e("MultiDeviceTCPConnectionManage", "sendTCOData:", e);
                        }
                    }
                }
            }
        }
    }

    public void startDataThreads() {
        synchronized (dataLock) {
            if (dataThreads == null) {
                dataThreads = new ArrayList<>();
            }
            // devices must be non-null here. Each call adds new threads, so calling this twice
            // starts a second link per device.
            for (DeviceItem d : devices) {
                DataConnectionThread t = new DataConnectionThread(application, d);
                t.start();
                dataThreads.add(t);
            }
        }
    }

    public void startSoundThreads() {
        // Takes dataLock to read devices, then soundLock for soundThreads; any code that takes
        // both must use the same order.
        synchronized (dataLock) {
            synchronized (soundLock) {
                if (soundThreads == null) {
                    soundThreads = new ArrayList<>();
                }
                for (DeviceItem d : devices) {
                    SoundConnectionThread t = new SoundConnectionThread(application, d);
                    t.start();
                    soundThreads.add(t);
                }
            }
        }
    }


    /**
     * The payload is one int from DataUtil.writeInt, tagged 94 and queued on every data thread.
     */
    public void sendInt(int value) throws IOException {
        ByteArrayOutputStream byteSream2 = new ByteArrayOutputStream();
        DataUtil.writeInt(byteSream2, value);
        broadcastPacket(new MultiData(MultiData.nextCommand(), 94, byteSream2.toByteArray()));
    }

    /**
     * The payload is an int, a string and an int in that order, tagged 92; the receiver must read
     * them in the same order.
     */
    public void sendIntStringInt(int value1, String value2, int value3) throws IOException {
        ByteArrayOutputStream byteSream2 = new ByteArrayOutputStream();
        DataUtil.writeInt(byteSream2, value1);
        DataUtil.writeString(byteSream2, value2);
        DataUtil.writeInt(byteSream2, value3);
        broadcastPacket(new MultiData(MultiData.nextCommand(), 92, byteSream2.toByteArray()));
    }
}
