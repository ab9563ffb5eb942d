/*
 * Holds one ClientThread session at a time and the state value that both this class and
 * ClientThread write: -1 when idle or ended, 0 while connecting, 1 once connected. start launches
 * a thread with the given parameters and polls until the connection attempt resolves. sendFrame,
 * sendCommand and sendWatermark frame their data and pass it to the thread's send. stop flags the
 * thread and closes its socket.
 */
package app.projection.client;

import android.content.Context;
import android.util.Log;

import app.netutil.DataUtil;
import app.projection.capture.ScreenEncoder;
import app.projection.capture.VirtualDisplayHandler;
import app.projection.message.Packet;
import app.projection.message.ScreenConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ProjectionManager {
    /**
     * Created lazily by getInstance; the Context of the first caller is kept from then on.
     */
    public static ProjectionManager instance;
    public Context context;
    /**
     * displayHandler and listener are assigned elsewhere; ClientThread forwards incoming messages
     * to them when they are non-null.
     */
    public VirtualDisplayHandler displayHandler;
    public ClientThread thread;
    public ScreenEncoder listener = null;
    public int state = -1;
    /**
     * Serializes start and stop; it is separate from the thread's send lock.
     */
    public final byte[] lock = {0};

    public ProjectionManager(Context context) {
        this.context = context;
    }

    /**
     * The static synchronized modifier and the inner block both lock ProjectionManager.class, so
     * only one instance is ever created.
     */
    public static synchronized ProjectionManager getInstance(Context context) {
        ProjectionManager projectionManager;
        synchronized (ProjectionManager.class) {
            if (instance == null) {
                instance = new ProjectionManager(context);
            }
            projectionManager = instance;
        }
        return projectionManager;
    }

    /**
     * If a thread is still alive, returns the current state without opening a second socket.
     * Otherwise it configures a new thread, starts it and waits for the outcome.
     */
    public int start(String ip, int port, int width, int height, int flags, int flags2, int videoencoder, int audioencoder, int videodecoder, int renderType, String deviceId) {
        synchronized (this.lock) {
            ClientThread clientThread = this.thread;
            if (clientThread != null && clientThread.isAlive()) {
                return this.state;
            }
            this.state = 0;
            this.thread = new ClientThread(this.context, this);
            this.thread.host = ip;
            this.thread.port = port;
            this.thread.videoWidth = width;
            this.thread.videoHeight = height;
            this.thread.extraA = flags;
            this.thread.extraB = flags2;
            this.thread.videoEncoder = videoencoder;
            this.thread.videoDecoder = videodecoder;
            this.thread.renderType = renderType;
            this.thread.deviceId = deviceId;
            this.thread.screenConfig = new ScreenConfig();
            this.thread.start();
            // Polls every 10 ms for at most 200 rounds and leaves early once state moves off 0.
            // Because lock is held here, stop waits until polling ends.
            int max = 0;
            // wait up to about 2 seconds for the connection attempt to finish
            do {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (++max <= 200 && instance.state == 0);
            return this.state;
        }
    }

    /**
     * Overwrites the fields of the thread's one ScreenConfig and sends it. It reads dataLen bytes
     * from data's current position and advances it, so a BufferUnderflowException is thrown if
     * fewer remain. It throws NullPointerException when there is no session.
     */
    public void sendFrame(ByteBuffer data, int dataLen, int rotation, int encoderType, int quality, int picWidth, int picHeight, int flags) throws IOException {
        ClientThread clientThread = this.thread;
        ScreenConfig conf = clientThread.screenConfig;
        conf.picWidth = picWidth;
        conf.picHeight = picHeight;
        conf.encoderType = encoderType;
        conf.flags = flags;
        byte[] frame = new byte[dataLen];
        data.get(frame);
        conf.payload = frame;
        clientThread.send(conf.toBytes());
    }

    /**
     * Sends one int as the payload of a command-94 packet.
     */
    public void sendCommand(int command) throws IOException {
        ClientThread clientThread = this.thread;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataUtil.writeInt(output, command);
        Packet packet = new Packet(94, output.toByteArray());
        clientThread.send(packet.toByteArray());
    }

    /**
     * The payload is the switch int, the name in DataUtil's string encoding, then the color int,
     * sent as command 92.
     */
    public void sendWatermark(int watermarkSwitch, String watermarkName, int watermarkColor) throws IOException {
        ClientThread clientThread = this.thread;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataUtil.writeInt(output, watermarkSwitch);
        DataUtil.writeString(output, watermarkName);
        DataUtil.writeInt(output, watermarkColor);
        Log.i("ThreadTCPClientOfProjection", "watermarkSwitch " + watermarkSwitch + ", watermarkName " + watermarkName + ", watermarkColor " + watermarkColor + ", len " + output.toByteArray().length);
        Packet packet = new Packet(92, output.toByteArray());
        clientThread.send(packet.toByteArray());
    }

    /**
     * Sets stopped first so the loop won't read again, then closes the socket to break a blocked
     * read, then interrupts. The thread's own teardown sets state -1 again.
     */
    public void stop() {
        synchronized (this.lock) {
            ClientThread clientThread = this.thread;
            if (clientThread != null) {
                Log.i("ThreadTCPClientOfProjection", "exit()");
                clientThread.stopped = true;
                clientThread.closeSocket();
                clientThread.interrupt();
                this.thread = null;
            }
            this.state = -1;
        }
    }
}
