package com.lornevan.mina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lornevan.mina.common.ControlDataStructure;
import com.lornevan.mina.common.DataStructureManage;
import com.lornevan.mina.msg.ControlMsgClient;
import com.lornevan.mina.msg.ControlMsgServer;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.junit.Test;

/** The MINA control codec: a frame written by the client is decoded by the server and answered. */
public class ControlChannelTest {

    @Test
    public void clientAndServerExchangeFrames() throws Exception {
        int port = freePort();
        BlockingQueue<ControlDataStructure> atServer = new ArrayBlockingQueue<>(4);
        BlockingQueue<String> atClient = new ArrayBlockingQueue<>(4);

        ControlMsgServer server = new ControlMsgServer("127.0.0.1", port);
        server.setIoHandlerAdapter(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                ControlDataStructure in = (ControlDataStructure) message;
                atServer.add(in);
                session.write(frame("ack:" + text(in)));
            }
        });
        assertTrue(server.startServer());

        ControlMsgClient client = new ControlMsgClient("127.0.0.1", port);
        client.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                atClient.add(text((ControlDataStructure) message));
            }
        });
        try {
            assertTrue(client.createConnect());
            assertTrue(client.sendMsg(frame("{\"cmd\":107}")));

            ControlDataStructure received = atServer.poll(5, TimeUnit.SECONDS);
            assertEquals(ControlDataStructure.SYS_MAGIC, received.getMagic());
            assertEquals(ControlDataStructure.SYS_VERSION, received.getVersion());
            assertEquals(11, received.getDataLen());
            assertEquals("{\"cmd\":107}", text(received));
            assertEquals("ack:{\"cmd\":107}", atClient.poll(5, TimeUnit.SECONDS));
        } finally {
            client.close();
            server.close();
        }
    }

    @Test
    public void aHeaderAnnouncingAnOversizedBodyIsRefusedAtOnce() throws Exception {
        int port = freePort();
        BlockingQueue<Throwable> refused = new ArrayBlockingQueue<>(4);
        ControlMsgServer server = new ControlMsgServer("127.0.0.1", port);
        server.setIoHandlerAdapter(new IoHandlerAdapter() {
            @Override
            public void exceptionCaught(IoSession session, Throwable cause) {
                refused.add(cause);
            }
        });
        assertTrue(server.startServer());
        try (Socket peer = new Socket("127.0.0.1", port)) {
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            out.writeInt(ControlDataStructure.SYS_MAGIC);
            out.writeShort(ControlDataStructure.SYS_VERSION);
            out.writeShort(0);
            out.writeInt(Integer.MAX_VALUE - 16);
            out.write(new byte[64 * 1024]);
            out.flush();
            assertNotNull(refused.poll(5, TimeUnit.SECONDS));
        } finally {
            server.close();
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    private static ControlDataStructure frame(String body) {
        ControlDataStructure ds = DataStructureManage.getControlDataStructure();
        ds.putData(body.getBytes(StandardCharsets.UTF_8));
        return ds;
    }

    private static String text(ControlDataStructure ds) {
        byte[] bytes = new byte[ds.getData().remaining()];
        ds.getData().duplicate().get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
