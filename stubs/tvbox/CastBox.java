// Stand-in for a receiving TV box in a 1:1 cast (a device, not rebuilt). On loopback it accepts
// the sender on 20057 (config, video, heartbeats, 92/94) and 20058 (AAC sound) as the app's own
// receiver in audio/socket reads them, keeps what arrives, answers heartbeats with 255, and sends
// the commands only a box sends: key frame 33, quality 48-60, resolution 64-70, fps 72, all three
// 82, sound 35, disconnect 4/6/8. Run alone it prints what arrives and sends the commands typed
// on stdin, e.g. "33" or "82 52 68 25".
package tvbox;

import app.projection.message.MediaConfig;
import app.projection.message.Packet;
import app.projection.message.ScreenConfig;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastBox {
    public final int videoPort;
    public final int audioPort;
    public ServerSocket videoServer;
    public ServerSocket audioServer;
    /** The sender's current 20057 link; a new one replaces it. */
    public volatile Socket video;
    public volatile MediaConfig config;
    /** Video frames in arrival order. */
    public final List<ScreenConfig> frames = new CopyOnWriteArrayList<>();
    /** Heartbeats (254), watermark (92) and sound switch (94) packets. */
    public final List<Packet> controls = new CopyOnWriteArrayList<>();
    public final List<byte[]> audioFrames = new CopyOnWriteArrayList<>();
    public volatile boolean videoClosed;
    public volatile boolean audioClosed;

    public CastBox(int videoPort, int audioPort) {
        this.videoPort = videoPort;
        this.audioPort = audioPort;
    }

    public CastBox start() throws IOException {
        videoServer = listen(videoPort);
        audioServer = listen(audioPort);
        accept(videoServer, true);
        accept(audioServer, false);
        return this;
    }

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return server;
    }

    private void accept(final ServerSocket server, final boolean isVideo) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        if (isVideo) {
                            Socket old = video;
                            video = socket;
                            if (old != null) {
                                old.close();
                            }
                        }
                        Thread reader = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                read(socket, isVideo);
                            }
                        }, "CastBox-read");
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "CastBox-accept-" + server.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    private void read(Socket socket, boolean isVideo) {
        try {
            DataInputStream input = new DataInputStream(socket.getInputStream());
            boolean first = isVideo;
            while (true) {
                byte[] header = new byte[16];
                input.readFully(header);
                Packet packet = new Packet();
                packet.readHeader(ByteBuffer.wrap(header));
                packet.payload = new byte[Math.max(packet.length, 0)];
                input.readFully(packet.payload);
                if (!isVideo) {
                    audioFrames.add(packet.toScreenConfig().payload);
                } else if (first) {
                    MediaConfig mediaConfig = new MediaConfig();
                    mediaConfig.fromPacket(packet);
                    config = mediaConfig;
                    first = false;
                } else if (packet.command == 254 || packet.command == 92 || packet.command == 94) {
                    controls.add(packet);
                    if (packet.command == 254) {
                        write(socket, new Packet(255, null));
                    }
                } else {
                    frames.add(packet.toScreenConfig());
                }
            }
        } catch (IOException e) {
            if (isVideo) {
                videoClosed = true;
            } else {
                audioClosed = true;
            }
        }
    }

    private static void write(Socket socket, Packet packet) throws IOException {
        synchronized (socket) {
            OutputStream output = socket.getOutputStream();
            output.write(packet.toByteArray());
            output.flush();
        }
    }

    /** Sends a box command on the current link, its values as big-endian ints (none: no payload). */
    public void send(int command, int... values) throws IOException {
        ByteBuffer payload = ByteBuffer.allocate(values.length * 4);
        for (int value : values) {
            payload.putInt(value);
        }
        write(video, new Packet(command, values.length > 0 ? payload.array() : null));
    }

    public void stop() throws IOException {
        videoServer.close();
        audioServer.close();
        if (video != null) {
            video.close();
        }
    }

    public static void main(String[] args) throws Exception {
        CastBox box = new CastBox(20057, 20058).start();
        System.out.println("box on 127.0.0.1:20057/20058; type a command and its ints, e.g. 82 52 68 25");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] parts = line.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                System.out.println("config " + box.config + ", frames " + box.frames.size() + ", controls "
                        + box.controls.size() + ", sound frames " + box.audioFrames.size());
                continue;
            }
            int[] values = new int[parts.length - 1];
            for (int i = 1; i < parts.length; i++) {
                values[i - 1] = Integer.parseInt(parts[i]);
            }
            box.send(Integer.parseInt(parts[0]), values);
        }
        box.stop();
    }
}
