package app.projection.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.multi.MultiData;
import app.netutil.DataUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;

/** The two wire framings: RDP (1:1 cast, ports 20057/20058) and MultiData (one-to-many). */
public class FramingTest {

    private static final int RDP = 0x52445020;

    @Test
    public void rdpPacketCarriesMagicHeaderAndPayload() {
        Packet sent = new Packet(33, new byte[]{1, 2, 3});
        sent.version = 2;
        ByteBuffer wire = ByteBuffer.wrap(sent.toByteArray());

        Packet read = new Packet();
        read.readHeader(wire);
        assertEquals(RDP, read.magic);
        assertEquals(2, read.version);
        assertEquals(33, read.command);
        assertEquals(3, read.length);
        assertEquals(3, wire.remaining());
        assertEquals(16, new Packet(255, null).toByteArray().length);
    }

    @Test
    public void screenConfigRoundTripsThroughPacket() throws IOException {
        ScreenConfig sent = new ScreenConfig();
        sent.command = 1;
        sent.picWidth = 1;
        sent.encoderType = 90;
        sent.srcVideoWidth = 1280;
        sent.payload = new byte[]{9, 8};
        ByteBuffer wire = ByteBuffer.wrap(sent.toBytes());

        Packet packet = new Packet();
        packet.readHeader(wire);
        assertEquals(RDP, packet.magic);
        assertEquals(26, packet.length);
        packet.payload = new byte[packet.length];
        wire.get(packet.payload);

        ScreenConfig read = packet.toScreenConfig();
        assertEquals(1, read.picWidth);
        assertEquals(90, read.encoderType);
        assertEquals(1280, read.srcVideoWidth);
        assertArrayEquals(new byte[]{9, 8}, read.payload);
    }

    @Test
    public void mediaConfigReadsTwelveIntsThenDeviceId() {
        ByteBuffer body = ByteBuffer.allocate(48 + 3);
        for (int i = 1; i <= 12; i++) {
            body.putInt(i * 10);
        }
        body.put("abc".getBytes());
        Packet packet = new Packet(1, body.array());
        Packet read = new Packet();
        ByteBuffer wire = ByteBuffer.wrap(packet.toByteArray());
        read.readHeader(wire);
        read.payload = new byte[read.length];
        wire.get(read.payload);

        MediaConfig config = new MediaConfig();
        config.fromPacket(read);
        assertEquals(RDP, config.magic);
        assertEquals(60, config.srcVideoWidth);
        assertEquals(70, config.srcVideoHeight);
        assertEquals(120, config.audioChannelCount);
        assertEquals("abc", config.deviceId);
    }

    @Test
    public void multiDataHeaderAndPayloadRoundTrip() throws IOException {
        MultiData sent = new MultiData(7, 89, new byte[]{4, 5, 6, 7});
        byte[] wire = sent.toBytes();
        assertEquals(20, wire.length);
        assertEquals(20, sent.toBuffer().remaining());

        MultiData read = new MultiData(wire);
        assertEquals(7, read.id);
        assertEquals(89, read.command);
        assertEquals(4, read.dataLength);
        assertArrayEquals(new byte[]{4, 5, 6, 7}, read.payload);

        MultiData header = new MultiData();
        header.readHeader(ByteBuffer.wrap(new MultiData(1, 84, null).toBytes()));
        assertEquals(84, header.command);
        assertEquals(0, header.dataLength);
    }

    @Test
    public void lengthPrefixedStringsAndInts() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataUtil.writeString(out, "投屏 box");
        DataUtil.writeString(out, null);
        DataUtil.writeInt(out, -5);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals("投屏 box", DataUtil.readString(in));
        assertEquals("", DataUtil.readString(in));
        assertEquals(-5, DataUtil.readInt(in));
        assertEquals(0x01020304, DataUtil.bytesToInt(DataUtil.intToBytes(0x01020304)));
    }

    @Test(expected = IOException.class)
    public void shortPayloadIsRejected() throws IOException {
        DataUtil.readFully(new ByteArrayInputStream(new byte[3]), 4);
    }
}
