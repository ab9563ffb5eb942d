package box;

import app.multi.MultiData;
import app.netutil.DataUtil;

import com.lornevan.source.service.BackService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Stand-in for a receiving box's LAN announcement (a box is a device and is not rebuilt here).
 * Every BackService.ANNOUNCE_INTERVAL ms it sends one UDP datagram to host:port the way BackService
 * announces a phone: the MultiData framing, command BackService.ANNOUNCE, with the strings name,
 * id, port "20057", width, height, system type and password, then the int wd_status. Start and
 * stop it from a test or the start code, or run it beside the app:
 * java box.AnnouncingBox [host] [name].
 */
public class AnnouncingBox extends Thread {
    public final String host;
    public final int port;
    public final String boxName;
    public final String id;
    public volatile boolean stopped;

    public AnnouncingBox(String host, int port, String boxName, String id) {
        this.host = host;
        this.port = port;
        this.boxName = boxName;
        this.id = id;
        setDaemon(true);
    }

    public byte[] announcement() throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataUtil.writeString(payload, boxName);
        DataUtil.writeString(payload, id);
        DataUtil.writeString(payload, "20057");
        DataUtil.writeString(payload, "1920");
        DataUtil.writeString(payload, "1080");
        DataUtil.writeString(payload, "BOX");
        DataUtil.writeString(payload, "");
        DataUtil.writeInt(payload, 3);
        return new MultiData(MultiData.nextId(), BackService.ANNOUNCE, payload.toByteArray()).toBytes();
    }

    @Override
    public void run() {
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress address = InetAddress.getByName(host);
            while (!stopped) {
                byte[] buf = announcement();
                socket.send(new DatagramPacket(buf, buf.length, address, port));
                Thread.sleep(BackService.ANNOUNCE_INTERVAL);
            }
        } catch (IOException | InterruptedException e) {
            if (!stopped) {
                e.printStackTrace();
            }
        }
    }

    public void shutdown() {
        stopped = true;
        interrupt();
    }

    public static void main(String[] args) {
        AnnouncingBox box = new AnnouncingBox(args.length > 0 ? args[0] : "127.0.0.1", BackService.PORT,
                args.length > 1 ? args[1] : "Stand-in box", "stand-in-box");
        box.setDaemon(false);
        box.start();
    }
}
