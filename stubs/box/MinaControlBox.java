/*
 * Stand-in for the receiving box's MINA control service (TCP 6661), which is a device and not in
 * this project. It plays the box's side of the old control channel on this machine: when a phone
 * connects and sends its first heartbeat (105) the box registers it (107: status, length, then the
 * register text "K=V" lines with a fresh SESSIONID); it takes the phone's register reply (108) and
 * its login (103: user in 16 bytes, md5 hex of the password in 32) and answers the login with 104
 * and code 0 when user and password match its own, 1 otherwise. It speaks through the project's
 * own control codec, and binds with address reuse so that it can be restarted on the fixed port at
 * once. Run: java box.MinaControlBox [port] [name].
 */
package box;

import com.lornevan.mina.MinaConstants;
import com.lornevan.mina.code.MessageCodecFactory;
import com.lornevan.mina.code.control.ControlMessageDecoder;
import com.lornevan.mina.code.control.ControlMessageEncoder;
import com.lornevan.mina.common.ControlDataStructure;
import com.lornevan.mina.common.DataStructureManage;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class MinaControlBox extends IoHandlerAdapter {
    public static final int PORT = 6661;
    private static final String REGISTERED = "box.registered";

    private final InetSocketAddress address;
    private NioSocketAcceptor acceptor;
    private final String name;
    private final String user;
    private final String password;

    /** Commands received from phones, in order. */
    public final List<Integer> commands = new ArrayList<>();
    /** The value of the last register reply (108). */
    public volatile int registerReply;
    /** The user of the last accepted login, or null. */
    public volatile String loggedInUser;

    public MinaControlBox(String ip, int port, String name, String user, String password) {
        this.name = name;
        this.user = user;
        this.password = password;
        address = new InetSocketAddress(ip, port);
    }

    public void start() throws IOException {
        acceptor = new NioSocketAcceptor();
        acceptor.setReuseAddress(true);
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new MessageCodecFactory(
                new ControlMessageDecoder(MinaConstants.charset), new ControlMessageEncoder(MinaConstants.charset))));
        acceptor.setHandler(this);
        acceptor.bind(address);
    }

    public void stop() {
        if (acceptor != null) {
            acceptor.dispose(true);
            acceptor = null;
        }
    }

    @Override
    public void messageReceived(IoSession session, Object message) {
        IoBuffer in = ((ControlDataStructure) message).getData();
        int command = in.getInt();
        synchronized (commands) {
            commands.add(command);
            commands.notifyAll();
        }
        if (command == 105 && session.getAttribute(REGISTERED) == null) {
            session.setAttribute(REGISTERED, Boolean.TRUE);
            byte[] info = ("SESSIONID=" + UUID.randomUUID() + "\nNAME=" + name + "\n").getBytes(StandardCharsets.UTF_8);
            ControlDataStructure ds = DataStructureManage.getControlDataStructure();
            ds.getData().putInt(107).putInt(0).putInt(info.length).put(info).flip();
            session.write(ds);
        } else if (command == 108) {
            registerReply = in.getInt();
        } else if (command == 103) {
            in.getInt();
            in.getInt();
            byte[] userBytes = new byte[16];
            byte[] md5 = new byte[32];
            in.get(userBytes).get(md5);
            String loginUser = new String(userBytes, StandardCharsets.UTF_8).trim();
            boolean ok = user.equals(loginUser)
                    && md5Hex(password).equals(new String(md5, StandardCharsets.US_ASCII));
            if (ok) {
                loggedInUser = loginUser;
            }
            ControlDataStructure ds = DataStructureManage.getControlDataStructure();
            ds.getData().putInt(104).putInt(ok ? 0 : 1).flip();
            session.write(ds);
        }
    }

    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until a phone has sent the given command, at most timeoutMillis. */
    public boolean awaitCommand(int command, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (commands) {
            while (!commands.contains(command)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                commands.wait(left);
            }
            return true;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        MinaControlBox box = new MinaControlBox("0.0.0.0", port, args.length > 1 ? args[1] : "StandInBox",
                "ma_uuid", "000000");
        box.start();
        System.out.println("stand-in box control channel on port " + port);
        Thread.currentThread().join();
    }
}
