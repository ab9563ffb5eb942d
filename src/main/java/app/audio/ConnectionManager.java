/*
 * Holds the single TCP connection to the screen source. SocketServerThread listens on port 20066
 * and keeps at most one live ClientSocketThread, replacing it on each new connection. Other code
 * reaches that connection through the singleton, either to install a ScreenDataListener or to send
 * a command packet with sendCommand. ScreenShowHandler reads configFrame and keyFrame to prime its
 * video decoder.
 */
package app.audio;

import android.util.Log;

import app.listener.ScreenDataListener;
import app.multi.MultiData;
import app.netutil.DataUtil;
import app.screen.ScreenData;

import com.lornevan.source.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * 真正收到的投屏数据，会提供给关心的对象。
 */
public class ConnectionManager {

    public MainApplication app;
    /**
     * A zero-length array used only as the monitor for getInstance.
     */
    public static byte[] instanceLock = new byte[0];
    /**
     * Volatile so that a thread seeing non-null in the unlocked check also sees the fully
     * constructed object.
     */
    public static volatile ConnectionManager instance;
    public SocketServerThread socketServerThread;
    /**
     * Written by the server thread and read from other threads by sendCommand and
     * setScreenDataListener.
     */
    public ClientSocketThread clientThread;

    public ScreenData configFrame;
    public ScreenData keyFrame;

    /**
     * 发送请求，让Source开启发送 音频数据。
     */
    public void sendCommand(int command) throws IOException {
        // Read once into a local, so a replacement by the server thread during this call cannot
        // change the thread used midway.
        ClientSocketThread thread = clientThread;
        if (thread != null) {
            int id = MultiData.nextCommand();
            // The payload is the command with bit 16 set, for example 2 becomes 0x00010002.
            byte[] payload = DataUtil.intToBytes(command | 0x10000);
            ByteBuffer buffer = ByteBuffer.allocate(payload.length + 16);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // The layout matches MultiData's header: an id from nextCommand, command 35, reserved
            // 0 and the payload length, then the payload, giving 20 bytes in all.
            bout.write(DataUtil.intToBytes(id));
            bout.write(DataUtil.intToBytes(35));
            bout.write(DataUtil.intToBytes(0));
            bout.write(DataUtil.intToBytes(payload.length));
            bout.write(payload);
            buffer.put(bout.toByteArray());
            ((Buffer) buffer).rewind();

            SocketChannel channel = thread.channel;
            // Holding socketLock keeps this packet's bytes from interleaving with other writes
            // that take the same lock.
            synchronized (thread.socketLock) {
                SelectionKey key = null;
                Selector selector = null;
                try {
                    // 写完整个缓冲区；写不进去时等待通道可写，多次超时则认为对端已断开
                    int attempts = 0;
                    while (buffer.hasRemaining()) {
                        int written = channel.write(buffer);
                        // attempts counts writes made without progress. Any write that moves bytes
                        // resets it to zero.
                        attempts++;
                        if (written < 0) {
                            throw new EOFException();
                        }
                        if (written != 0) {
                            attempts = 0;
                            continue;
                        }
                        if (selector == null) {
                            selector = Selector.open();
                        }
                        key = channel.register(selector, SelectionKey.OP_WRITE);
                        // Trace: a write of 0 sets attempts to 1, then a select timeout. Another
                        // write of 0 sets it to 2, then a timeout. A third write of 0 sets it to
                        // 3, and that timeout throws. So about three seconds without progress
                        // counts as a disconnect.
                        if (selector.select(1000) == 0) {
                            if (attempts > 2) {
                                throw new IOException("Client disconnected");
                            }
                            continue;
                        }
                        // A select that reports the channel writable does not count as a failed
                        // attempt.
                        attempts--;
                    }
                } finally {
                    // Cancelling the key and then calling selectNow completes its deregistration
                    // before the selector is closed.
                    if (key != null) {
                        key.cancel();
                    }
                    if (selector != null) {
                        selector.selectNow();
                        selector.close();
                    }
                }
            }
        } else {
            Log.e("MultiDeviceTCPSocketServerManage", "###Failed to openAudioTransmission, mThreadMultiDeviceClientSocket is null!");
        }
    }

    /**
     * Applies only to the client thread present now; passing null clears the listener.
     */
    public void setScreenDataListener(ScreenDataListener listener) {
        if (clientThread != null) {
            clientThread.screenDataListener = listener;
        } else {
            Log.e("MultiDeviceTCPSocketServerManage", "###Failed to setMultiDeviceScreenDataInterface(), mThreadMultiDeviceClientSocket is null!");
        }
    }

    /**
     * A null app leaves the field null, so getInstance can fill it in later.
     */
    public ConnectionManager(MainApplication app) {
        if (app != null) {
            this.app = app;
        }
    }

    public static ConnectionManager getInstance(MainApplication app) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new ConnectionManager(app);
                }
            }
        }
        // Calls with null, as from the display handler, return the instance unchanged. The first
        // non-null app is stored and kept.
        if (app != null && instance.app == null) {
            instance.app = app;
        }
        return instance;
    }

    public class SocketServerThread extends Thread {
        public boolean stopped = false;
        public ServerSocketChannel serverSocketChannel;

        @Override
        public void run() {
            super.run();
            try {
                Log.i("MultiDeviceTCPSocketServerManage", "Socket server start.");
                serverSocketChannel = ServerSocketChannel.open();
                serverSocketChannel.socket().bind(new InetSocketAddress(20066));
            } catch (IOException e) {
                Log.e("MultiDeviceTCPSocketServerManage", "bind socket port 20066:", e);
            }
            // The loop runs only if both open and bind worked. After a failed bind the channel is
            // unbound, so the loop is skipped and cleanup closes the channel.
            while (serverSocketChannel != null && serverSocketChannel.socket().isBound() && stopped == false) {
                try {
                    SocketChannel channel = serverSocketChannel.accept();
                    Log.i("MultiDeviceTCPSocketServerManage", "new connection: " + channel);
                    // Only one client is served: a live old thread is flagged and its channel
                    // closed before the new one starts.
                    if (clientThread != null && clientThread.isAlive()) {
                        if (clientThread != null) {
                            clientThread.stopped = true;
                            clientThread.closeChannel();
                        }
                        clientThread = null;
                    }
                    clientThread = new ClientSocketThread(app, channel);
                    clientThread.start();
                } catch (IOException e) {
                    // An accept error is logged and the loop continues instead of ending the
                    // server.
                    Log.e("MultiDeviceTCPSocketServerManage", "new connection:", e);
                }
            }

            if (clientThread != null && clientThread.isAlive()) {
                if (clientThread != null) {
                    clientThread.stopped = true;
                    clientThread.closeChannel();
                }
                clientThread = null;
            }

            if (serverSocketChannel != null) {
                try {
                    serverSocketChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                serverSocketChannel = null;
            }
            Log.i("MultiDeviceTCPSocketServerManage", "Socket server exit.");
        }
    }
}
