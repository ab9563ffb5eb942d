/*
 * Keeps one TCP link to a device on port 20066. run() connects, starts the daemon SendThread that
 * drains sendQueue onto the socket, then loops reading framed packets (a 16-byte header plus
 * payload) until stopped is set, the socket is nulled or a read fails. Only command 82 is acted
 * on: its three ints retune the ScreenEncoder when the projection encode type is 1. Reads run on
 * this thread and writes run on SendThread, and writeLock keeps closeSocket from interleaving with
 * a write. When a connect or read fails, the thread removes its device and itself from
 * TcpConnectionManager, closes the socket and interrupts the sender.
 */
package app.connection.tcp;

import android.util.Log;

import com.lornevan.source.MainApplication;

import app.device.model.DeviceItem;
import app.multi.MultiData;
import app.netutil.DataUtil;
import app.projection.control.ProjectionControlServer;
import app.projection.control.ScreenEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class DataConnectionThread extends Thread {
    public MainApplication application;
    public DeviceItem device;
    public SocketChannel socket;
    public boolean stopped = false;
    /**
     * A zero-length array used only as a monitor; writeBuffer and closeSocket both hold it.
     */
    public final byte[] writeLock = new byte[0];
    /**
     * Bounded to 50 packets. TcpConnectionManager.broadcastPacket uses add(), which throws when
     * the queue is full, so a stalled sender makes packets drop instead of blocking the
     * broadcaster.
     */
    public BlockingQueue<MultiData> sendQueue = new ArrayBlockingQueue<>(50);
    public SendThread sendThread;

    public DataConnectionThread(MainApplication application2, DeviceItem d) {
        application = application2;
        device = d;
    }

    public void run() {
        super.run();
        Log.i("ThreadTCPSocketConnectSink", "run.");
        try {
            // The sender is started only after this assignment, because writeBuffer reads
            // this.socket.
            socket = SocketChannel.open(new InetSocketAddress(device.ip, 20066));
            sendThread = new SendThread("Thread of send data");
            sendThread.start();
        } catch (Exception e) {
            Log.e("ThreadTCPSocketConnectSink", "connect " + device.toString() + ":", e);
            // A failed connect unregisters both the device and this thread, so later broadcasts
            // skip it.
            TcpConnectionManager.getInstance(null).removeDevice(device);
            TcpConnectionManager.getInstance(null).removeDataThread(this);
            return;
        }
        // The loop ends when stopped is set, when closeSocket has nulled socket, or when a read
        // throws.
        while (!stopped && this.socket != null) {
            try {
                MultiData pack = readPacket(this.socket);
                try {
                    Log.i("ThreadTCPSocketConnectSink", "" + pack);
                    // Packets other than 82 are logged and otherwise ignored.
                    if (pack.command != 82) {
                    } else {
                        // The payload layout is three ints read in order: width, height, density.
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(pack.payload);
                        int width = DataUtil.readInt(byteStream);
                        int height = DataUtil.readInt(byteStream);
                        int density = DataUtil.readInt(byteStream);
                        // Only encode type 1 is handled; codecType is forced to 1 before the size
                        // and density update.
                        if (ProjectionControlServer.getInstance(null).encodeType == 1) {
                            ScreenEncoder encoder = ScreenEncoder.getInstance(application);
                            encoder.codecType = 1;
                            encoder.updateProperty(width, height, density);
                        } else {
                            Log.e("ThreadTCPSocketConnectSink", "### unknown Projection encode type: " + ProjectionControlServer.getInstance(null).encodeType);
                        }
                    }
                } catch (Exception e2) {
                    // Handling errors are logged per packet and keep the connection open, unlike
                    // read errors below.
                    Log.e("ThreadTCPSocketConnectSink", "handle " + pack, e2);
                }
            } catch (Exception e3) {
                // Any read failure, including the EOFException thrown by readPacket, is treated as
                // a lost connection.
                Log.e("ThreadTCPSocketConnectSink", "read:", e3);
                TcpConnectionManager.getInstance(null).removeDevice(device);
                TcpConnectionManager.getInstance(null).removeDataThread(this);
                break;
            }
        }
        // Interrupting SendThread makes its blocked take() throw, so that thread returns too.
        closeSocket();
        if (sendThread != null) {
            sendThread.interrupt();
        }
        Log.i("ThreadTCPSocketConnectSink", " exit.");
    }

    /** Reads a 16-byte header and then the payload it announces. */
    public final MultiData readPacket(SocketChannel socket) throws IOException {
        MultiData pack = new MultiData();
        ByteBuffer headerBuffer = ByteBuffer.allocate(16);
        int position = 0;
        // A single read may return fewer than 16 bytes, so it loops; read returns -1 at end of
        // stream.
        while (position < 16) {
            position += socket.read(headerBuffer);
            if (position < 0) {
                throw new EOFException("Header length less than zero.");
            }
        }
        // rewind moves the position back to 0 so that readHeader parses from the first byte.
        headerBuffer.rewind();
        try {
            pack.readHeader(headerBuffer);
        } catch (Exception e) {
            // Rethrown as EOFException so run() drops the link just as it does on end of stream.
            throw new EOFException("protocol confusion!");
        }
        int length = pack.dataLength;
        // A zero or negative dataLength leaves payload as MultiData's default.
        if (length > 0) {
            pack.payload = readPayload(socket, length);
        }
        return pack;
    }

    /** Reads exactly length bytes, growing the result only as data arrives. */
    private static byte[] readPayload(SocketChannel socket, int length) throws IOException {
        // Buffers are capped at 8192 bytes, so a large announced length is not allocated up front.
        // Example: length 20000 is read with limits 8192, 8192, 3616, or in smaller pieces if read
        // returns less.
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        ByteBuffer chunk = ByteBuffer.allocate(chunkSize);
        int remaining = length;
        while (remaining > 0) {
            chunk.clear();
            // The limit never exceeds the bytes still owed, so no byte of the next packet is
            // consumed.
            chunk.limit(Math.min(remaining, chunkSize));
            int n = socket.read(chunk);
            if (n < 0) {
                throw new EOFException("Read data length of less than zero.");
            }
            // clear() reset the position to 0, so indexes 0 to n of the backing array hold exactly
            // this read's bytes.
            out.write(chunk.array(), 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public final void closeSocket() {
        synchronized (writeLock) {
            if (this.socket != null) {
                try {
                    Log.i("ThreadTCPSocketConnectSink", "close socket: " + this.socket);
                    this.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Nulling the field makes repeated calls do nothing and ends run()'s read loop.
                this.socket = null;
            }
        }
    }

    /** Writes the whole buffer, waiting on a selector while the channel accepts no bytes. */
    public static void writeBuffer(DataConnectionThread dataThread, ByteBuffer buffer) throws IOException {
        SocketChannel socket = dataThread.socket;
        synchronized (dataThread.writeLock) {
            Selector selector = null;
            SelectionKey key = null;
            // attempts counts consecutive writes that made no progress. A write that moves bytes
            // resets it to 0, and a select that reports writability undoes the increment.
            int attempts = 0;
            try {
                while (buffer.hasRemaining()) {
                    int nBytes = socket.write(buffer);
                    attempts++;
                    if (nBytes < 0) {
                        throw new EOFException();
                    } else if (nBytes == 0) {
                        if (selector == null) {
                            selector = Selector.open();
                        }
                        key = socket.register(selector, SelectionKey.OP_WRITE);
                        // Waits up to one second. Example: three zero-byte writes, each followed
                        // by a timed-out select, give attempts 1, 2, 3, and the third throws, so
                        // about three seconds without progress drops the client.
                        if (selector.select(1000) == 0) {
                            if (attempts > 2) {
                                throw new IOException("Client disconnected");
                            }
                        } else {
                            attempts--;
                        }
                    } else {
                        attempts = 0;
                    }
                }
            } catch (Throwable th) {
                // Cancel the key, then selectNow so the selector flushes the cancelled key before
                // it is closed, then rethrow.
                if (key != null) {
                    key.cancel();
                }
                if (selector != null) {
                    selector.selectNow();
                    selector.close();
                }
                throw th;
            }
            if (key != null) {
                key.cancel();
            }
            if (selector != null) {
                selector.selectNow();
                selector.close();
            }
        }
    }

    public class SendThread extends Thread {

        public SendThread(String s) {
            setName(s);
            // Daemon, so a sender blocked in take() does not keep the process alive.
            setDaemon(true);
        }

        public void run() {
            super.run();

            // Writes packets in queue order. The first exception ends this thread for good,
            // including the InterruptedException from run(), and any packets still queued stay
            // unsent.
            while (true) {
                try {
                    DataConnectionThread.writeBuffer(DataConnectionThread.this, sendQueue.take().toBuffer());
                } catch (Exception e) {
                    Log.e("ThreadTCPSocketConnectSink", "send protocol", e);
                    Log.i("ThreadTCPSocketConnectSink", "Thread of send socket protocol exit.");
                    return;
                }
            }
        }
    }

}
