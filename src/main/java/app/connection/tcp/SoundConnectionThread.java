/*
 * Keeps one TCP link to a device on port 20067, with up to three connect attempts. Incoming
 * packets are only read and logged. Outgoing packets go through sendQueue to the daemon
 * SoundSendThread, which writes them with writeBuffer under writeLock. When the link fails, only
 * this thread is removed from TcpConnectionManager and the device list is left alone.
 * TcpConnectionManager.stopSoundThreads ends a running link from outside by setting stopped,
 * calling closeSocket and interrupting the thread.
 */
package app.connection.tcp;

import android.util.Log;

import com.lornevan.source.MainApplication;

import app.device.model.DeviceItem;
import app.multi.MultiData;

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

public class SoundConnectionThread extends Thread {
    public DeviceItem device;
    public SoundSendThread sendThread;
    public SocketChannel socket;

    public boolean stopped = false;

    public final byte[] writeLock = new byte[0];
    public BlockingQueue<MultiData> sendQueue = new ArrayBlockingQueue<>(50);

    /**
     * The application argument is not stored; only the device is kept.
     */
    public SoundConnectionThread(MainApplication a, DeviceItem d) {
        device = d;
    }

    @Override
    public void run() {
        super.run();
        Log.i("ThreadTCPSoundSocketConnectSink", "run.");

        // Up to three connection attempts, two seconds apart
        for (int i = 0; i < 3; i++) {
            try {
                socket = SocketChannel.open(new InetSocketAddress(device.ip, 20067));
                sendThread = new SoundSendThread("Thread of send sound data");
                sendThread.start();
                // break leaves the retry loop with socket set; the sender is started only after a
                // connect succeeds.
                break;
            } catch (Exception e) {
                Log.e("ThreadTCPSoundSocketConnectSink", "connect " + device.toString() + ":", e);
                // socket is usually still null here because open() threw before the assignment;
                // this close covers a failure after it, such as starting the sender.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e1) {
                    }
                    socket = null;
                }
                try {
                    // The sleep also follows the third failure, so a device that never answers
                    // costs about six seconds before the thread gives up.
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    // An interrupt during the wait abandons the remaining attempts; socket is null
                    // then, so the check below unregisters this thread.
                    break;
                }
            }
        }

        // Reached with socket null after three failed attempts or an interrupt.
        if (socket == null) {
            TcpConnectionManager.getInstance(null).removeSoundThread(this);
            return;
        }

        // When stopSoundThreads closes the channel, the blocked read throws, and that is what ends
        // this loop while it waits for data.
        while (!stopped && socket != null) {
            MultiData pack;
            try {
                pack = readPacket(socket);
                try {
                    // Packets on this link are logged and nothing else.
                    Log.i("ThreadTCPSoundSocketConnectSink", "" + pack);
                } catch (Exception e) {
                    Log.e("ThreadTCPSoundSocketConnectSink", "handle " + pack, e);
                }
            } catch (Exception e) {
                Log.e("ThreadTCPSoundSocketConnectSink", "read:", e);
                // A read failure unregisters only this sound thread, not the device.
                TcpConnectionManager.getInstance(null).removeSoundThread(this);
                break;
            }


        }
        // Interrupting the sender makes its pending take() throw, so it exits.
        closeSocket();
        if (sendThread != null) {
            sendThread.interrupt();
        }
        Log.i("ThreadTCPSoundSocketConnectSink", " exit.");
    }

    /** Reads a 16-byte header and then the payload it announces. */
    public final MultiData readPacket(SocketChannel socket) throws IOException {
        MultiData pack = new MultiData();
        int position = 0;
        ByteBuffer headerBuffer = ByteBuffer.allocate(16);
        // Repeats until all 16 header bytes have arrived; a -1 from read signals end of stream.
        while (position < 16) {
            position += socket.read(headerBuffer);
            if (position < 0) {
                throw new EOFException("Header length less than zero.");
            }
        }
        // Resets the position to 0 so that readHeader starts at the first header byte.
        headerBuffer.rewind();
        try {
            pack.readHeader(headerBuffer);
        } catch (Exception e) {
            // Turned into EOFException so run() treats a bad header like a dropped link.
            throw new EOFException("protocol confusion!");
        }
        int length = pack.dataLength;
        if (length > 0) {
            pack.payload = readPayload(socket, length);
        }
        return pack;
    }

    /** Reads exactly length bytes, growing the result only as data arrives. */
    private static byte[] readPayload(SocketChannel socket, int length) throws IOException {
        // Capped at 8192 bytes; for example, length 10000 is read with limits 8192, then 1808.
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        ByteBuffer chunk = ByteBuffer.allocate(chunkSize);
        int remaining = length;
        while (remaining > 0) {
            chunk.clear();
            // Never reads past the announced length into the next packet.
            chunk.limit(Math.min(remaining, chunkSize));
            int n = socket.read(chunk);
            if (n < 0) {
                throw new EOFException("Read data length of less than zero.");
            }
            out.write(chunk.array(), 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public final void closeSocket() {
        // Shares writeLock with writeBuffer, so a close cannot land in the middle of a write.
        synchronized (writeLock) {
            if (this.socket != null) {
                try {
                    Log.i("ThreadTCPSoundSocketConnectSink", "close socket: " + this.socket);
                    this.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Nulled so that repeated calls do nothing and run()'s loop stops.
                this.socket = null;
            }
        }
    }

    /** Writes the whole buffer, waiting on a selector while the channel accepts no bytes. */
    public static void writeBuffer(SoundConnectionThread soundThread, ByteBuffer buffer) throws IOException {
        SocketChannel socket = soundThread.socket;
        synchronized (soundThread.writeLock) {
            Selector selector = null;
            SelectionKey key = null;
            // Counts consecutive writes with no progress; it resets on progress and is decremented
            // when select reports writability.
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
                        int selectNum = selector.select(1000);
                        if (selectNum == 0) {
                            // With one-second waits, the third straight stalled write throws, so
                            // roughly three seconds without progress drops the link.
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
                // Cancels the key and flushes it with selectNow before closing the selector, then
                // rethrows.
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

    public class SoundSendThread extends Thread {

        public SoundSendThread(String s) {
            setName(s);
            // Daemon, so a sender waiting in take() does not keep the process alive.
            setDaemon(true);
        }

        public void run() {
            super.run();
            // Exits on the first send error or interrupt; packets left in the queue are not sent.
            while (true) {
                try {
                    SoundConnectionThread.writeBuffer(SoundConnectionThread.this, sendQueue.take().toBuffer());
                } catch (Exception e) {
                    Log.e("ThreadTCPSoundSocketConnectSink", "send protocol", e);
                    Log.i("ThreadTCPSoundSocketConnectSink", "Thread of send socket protocol exit.");
                    return;
                }
            }
        }
    }
}
