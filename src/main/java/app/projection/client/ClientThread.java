/*
 * Runs one TCP projection session on its own thread. run opens a socket to host and port, sets the
 * owning ProjectionManager's state to 1 and sends the media configuration. It then loops in
 * readPacket until the thread is stopped, the socket is gone or a read fails. Each incoming packet
 * is a 16-byte header of four ints (magic, version, command, length) followed by length payload
 * bytes. readPacket dispatches on the command: it drives the AudioRecorder singleton or forwards a
 * Message2 to the manager's encoder and display handler. All outgoing bytes go through send, which
 * shares lock with closeSocket.
 */
package app.projection.client;

import android.content.Context;
import android.util.Log;

import app.netutil.DataUtil;
import app.projection.capture.AudioRecorder;
import app.projection.capture.ScreenEncoder;
import app.projection.capture.VirtualDisplayHandler;
import app.projection.message.MediaConfig;
import app.projection.message.Message2;
import app.projection.message.Packet;
import app.projection.message.ScreenConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

public class ClientThread extends Thread {
    public Context context;
    public DataInputStream input;
    public DataOutputStream output;
    public ProjectionManager manager;
    public ScreenConfig screenConfig;
    /**
     * Null until run connects, and null again after closeSocket or a failed connect; the read loop
     * stops once it is null.
     */
    public Socket socket = null;
    /**
     * Set by ProjectionManager.stop and checked once per loop pass, so a read that is blocked only
     * ends when closeSocket makes it fail.
     */
    public boolean stopped = false;
    public String host;
    public int port;
    public int videoWidth;
    public int videoHeight;
    /**
     * extraA and extraB are sent as reservedA and reservedB in the config packet.
     */
    public int extraA;
    public int extraB;
    public int videoEncoder;
    public int videoDecoder;
    public int renderType;
    public String deviceId;
    /**
     * Reused for every header, so readPacket must not run on two threads at once.
     */
    public byte[] headerBuffer = new byte[16];
    /**
     * Guards writes to output and closing of the socket, so packets from different threads never
     * interleave with each other or with a close.
     */
    public final byte[] lock = {0};
    public Packet heartbeatPacket = new Packet(254, null);

    /**
     * Only stores references; the caller must set host, port, the media fields and deviceId before
     * start().
     */
    public ClientThread(Context context, ProjectionManager manager) {
        this.manager = manager;
        this.context = context;
    }

    /**
     * Builds the session-opening packet by hand: the 16-byte header, then twelve ints, then the
     * device id bytes in the platform default charset. command, version and timestamp keep
     * MediaConfig's default of zero.
     */
    public void sendConfig() throws IOException {
        MediaConfig config = new MediaConfig();
        config.videoEncoder = this.videoEncoder;
        config.videoDecoder = this.videoDecoder;
        config.renderType = this.renderType;
        config.rotation = 0;
        config.srcVideoWidth = this.videoWidth;
        config.srcVideoHeight = this.videoHeight;
        config.reservedA = this.extraA;
        config.reservedB = this.extraB;
        config.audioFormat = 260;
        config.audioChannelCount = 2;
        config.audioFrequency = AudioRecorder.sampleRates[3];
        config.deviceId = this.deviceId;
        // deviceId must be non-null here or getBytes throws, which run treats as a failed connect.
        byte[] deviceIdBytes = config.deviceId.getBytes();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(DataUtil.intToBytes(config.magic));
        stream.write(DataUtil.intToBytes(config.version));
        stream.write(DataUtil.intToBytes(config.command));
        // Length counts everything after the header, that is 12 ints (48 bytes) plus the id; an
        // 8-byte id gives 56.
        stream.write(DataUtil.intToBytes(deviceIdBytes.length + 48));
        stream.write(DataUtil.intToBytes(config.timestamp));
        stream.write(DataUtil.intToBytes(config.videoEncoder));
        stream.write(DataUtil.intToBytes(config.videoDecoder));
        stream.write(DataUtil.intToBytes(config.renderType));
        stream.write(DataUtil.intToBytes(config.rotation));
        stream.write(DataUtil.intToBytes(config.srcVideoWidth));
        stream.write(DataUtil.intToBytes(config.srcVideoHeight));
        stream.write(DataUtil.intToBytes(config.reservedA));
        stream.write(DataUtil.intToBytes(config.reservedB));
        stream.write(DataUtil.intToBytes(config.audioFormat));
        stream.write(DataUtil.intToBytes(config.audioFrequency));
        stream.write(DataUtil.intToBytes(config.audioChannelCount));
        stream.write(deviceIdBytes);
        send(stream.toByteArray());
    }

    /**
     * Blocks until one whole packet has been read, then acts on it. It throws IOException both at
     * end of stream and for commands 4, 6 and 8, and the run loop ends the session on either.
     */
    public final void readPacket(DataInputStream input) throws IOException {
        int cnt = 0;
        // read the fixed 16-byte header
        do {
            // read may return fewer bytes than asked for, so this loops until all 16 have arrived;
            // a negative count means the peer closed the stream.
            int len = input.read(this.headerBuffer, cnt, 16 - cnt);
            if (len < 0) {
                throw new IOException("read len " + len);
            }
            cnt += len;
        } while (cnt < 16);
        Packet packet = new Packet();
        ByteBuffer header = ByteBuffer.wrap(this.headerBuffer);
        packet.magic = header.getInt();
        packet.version = header.getInt();
        packet.command = header.getInt();
        packet.length = header.getInt();
        byte[] payload = null;
        // A length of zero or less reads no body and leaves payload null.
        if (packet.length > 0) {
            // The body is read in chunks of at most 8192 bytes; a 20000-byte body arrives as 8192,
            // 8192 and 3616 bytes, or as smaller pieces if read returns less.
            int chunkSize = Math.min(packet.length, 8192);
            ByteArrayOutputStream body = new ByteArrayOutputStream(chunkSize);
            byte[] chunk = new byte[chunkSize];
            int offset = 0;
            do {
                // Never asks for more than what remains of this packet, so the bytes of the next
                // packet stay in the stream.
                int len2 = input.read(chunk, 0, Math.min(chunk.length, packet.length - offset));
                if (len2 >= 0) {
                    body.write(chunk, 0, len2);
                    offset += len2;
                } else {
                    throw new IOException("read data " + len2);
                }
            } while (offset < packet.length);
            payload = body.toByteArray();
        }
        // Command 255 is not logged; like 14, it is ignored below.
        if (packet.command != 255) {
            Log.i("ThreadTCPClientOfProjection", "receive cmd: " + Integer.toHexString(packet.command) + ", length " + packet.length);
        }
        switch (packet.command) {
            case 4:
                throw new IOException("The service has been preempted.");
            case 6:
            case 8:
                throw new IOException("The service has been disconnected.");
            case 14:
            case 255:
                return;
            // The first payload int holds two 16-bit fields: the high half is audioSwitch and the
            // low half is the recorder mode. A value of 0x00010001 gives switch 1 and mode 1,
            // which means start with the internal mode.
            case 35:
                int cmdInt = DataUtil.bytesToInt(payload);
                int audioSwitch = cmdInt >> 16;
                int recorderMode = cmdInt & 0xffff;
                AudioRecorder recorder = AudioRecorder.getInstance(this.context);
                StringBuilder sb = new StringBuilder();
                sb.append("flag ");
                sb.append(cmdInt);
                sb.append(", audioSwitch ");
                sb.append(audioSwitch);
                sb.append(", audioRecorderModel(");
                sb.append(recorderMode);
                sb.append(") ");
                sb.append(recorderMode == 1 ? "INTERNAL" : "EXTERNAL");
                Log.i("ThreadTCPClientOfProjection", sb.toString());
                // Start only when there is no live, uninterrupted encode thread, so a repeated
                // start leaves a running recorder alone.
                if (audioSwitch == 1) {
                    recorder.setRecorderMode(recorderMode == 1 ? 1 : 2);
                    Thread encodeThread = recorder.encodeThread;
                    if (encodeThread != null && encodeThread.isAlive() && !recorder.encodeThread.isInterrupted()) {
                        break;
                    } else {
                        recorder.connectAndRecord();
                        break;
                    }
                } else if (audioSwitch == 2) {
                    Log.i("AudioRecorder", "pauseRecorder()");
                    // Pauses by writing 0 into the recorder's recordFlag; encodeThread is not
                    // touched here.
                    recorder.recordFlag[0] = 0;
                    break;
                } else if (audioSwitch == 3) {
                    // Maps the mode to 1 or 2 in the same way as the start branch.
                    if (recorderMode != 1) {
                        recorderMode = 2;
                    }
                    recorder.setRecorderMode(recorderMode);
                    recorder.resume();
                    break;
                } else {
                    Log.i("ThreadTCPClientOfProjection", "### unknown audioSwitch: " + audioSwitch);
                    break;
                }
            // These commands go unchanged as a Message2 with the raw payload to both the encoder
            // listener and the display handler, to whichever of them are set.
            case 25:
            case 27:
            case 29:
            case 31:
            case 33:
            case 48:
            case 50:
            case 52:
            case 54:
            case 56:
            case 58:
            case 60:
            case 64:
            case 66:
            case 68:
            case 70:
            case 72:
            case 82: {
                Message2 message = new Message2(packet.command, payload);
                ScreenEncoder listener = this.manager.listener;
                if (listener != null) {
                    listener.handleCommand(message);
                }
                VirtualDisplayHandler handler = this.manager.displayHandler;
                if (handler != null) {
                    handler.handleMessage(message);
                }
                break;
            }
            // Unknown commands are logged and dropped, and the session continues.
            default:
                Log.i("ThreadTCPClientOfProjection", "unknown cmd: " + packet.command);
                break;
        }
    }

    /**
     * Writes and flushes an already-framed packet under lock, so callers on other threads
     * (sendConfig, and ProjectionManager's frame, command and watermark senders) never mix their
     * bytes. Before run has opened the stream it throws NullPointerException, not IOException.
     */
    public final void send(byte[] data) throws IOException {
        int len = data.length;
        synchronized (this.lock) {
            if (this.output != null) {
                this.output.write(data, 0, len);
                this.output.flush();
            } else {
                throw new NullPointerException("mDataOutputStream is null");
            }
        }
    }

    /**
     * Closing twice is harmless because the second call sees null. Closing the socket also makes a
     * read blocked in readPacket throw, which ends the loop.
     */
    public final void closeSocket() {
        synchronized (this.lock) {
            if (this.socket != null) {
                try {
                    Log.i("ThreadTCPClientOfProjection", "close socket: " + this.socket);
                    this.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.socket = null;
            }
        }
    }

    /**
     * Connect and configure first; the read loop runs only if both succeed. Teardown always
     * follows.
     */
    @Override // java.lang.Thread, java.lang.Runnable
    public void run() {
        super.run();
        Log.i("ThreadTCPClientOfProjection", "run.");
        try {
            // The connect blocks with no timeout; if it takes longer than start's polling window,
            // start returns state 0.
            this.socket = new Socket(this.host, this.port);
            this.input = new DataInputStream(this.socket.getInputStream());
            this.output = new DataOutputStream(this.socket.getOutputStream());
            // State becomes 1 before sendConfig, so start may see 1 even when sending the config
            // then fails.
            this.manager.state = 1;
            Log.i("ThreadTCPClientOfProjection", "new socket: " + this.socket);
            sendConfig();
        } catch (Exception e) {
            Log.e("ThreadTCPClientOfProjection", "Socket connect " + this.host + ":", e);
            Socket failedSocket = this.socket;
            if (failedSocket != null) {
                try {
                    failedSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                this.socket = null;
            }
        }
        if (this.socket != null) {
            // The loop ends on stop(), on a null or unconnected socket, or on any IOException from
            // readPacket.
            while (!this.stopped) {
                Socket current = this.socket;
                if (current == null || !current.isConnected()) {
                    break;
                }
                try {
                    readPacket(this.input);
                } catch (IOException e) {
                    Log.e("ThreadTCPClientOfProjection", "read:", e);
                    // Reports the broken link to the encoder and display handler with the local
                    // command -2.
                    Message2 message = new Message2(-2);
                    ScreenEncoder listener = this.manager.listener;
                    if (listener != null) {
                        listener.handleCommand(message);
                    }
                    VirtualDisplayHandler handler = this.manager.displayHandler;
                    if (handler != null) {
                        handler.handleMessage(message);
                    }
                    break;
                }
            }
        }
        // Runs on every exit path: close the socket, mark the manager idle (-1) and stop the
        // shared recorder.
        closeSocket();
        this.manager.state = -1;
        if (AudioRecorder.getInstance(this.context) != null) {
            AudioRecorder.getInstance(this.context).stopAndClose();
        }
        Log.i("ThreadTCPClientOfProjection", "Thread of socket(" + this.socket + ") exit.");
    }
}
