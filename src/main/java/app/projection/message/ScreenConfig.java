/*
 * Describes one screen-frame packet: the common header, six ints (flags, picture size, render
 * type, encoder type, source width) and the encoded frame bytes. toBytes serializes it for
 * ProjectionManager.sendFrame, and fromPacket parses the same layout back.
 */
package app.projection.message;

import app.netutil.DataUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ScreenConfig {
    public int command;
    public int length;
    public int magic = ByteBuffer.wrap(new byte[]{'R', 'D', 'P', ' '}).getInt();
    public byte[] payload;
    public int renderType;
    public int encoderType;
    public int srcVideoWidth;
    public int flags;
    public int version;
    public int picHeight;
    public int picWidth;

    /**
     * Needs a non-null payload of at least 24 bytes. payload is reset to null when nothing follows
     * the six ints, so old frame bytes are not kept.
     */
    public void fromPacket(Packet packet) {
        this.magic = packet.magic;
        this.version = packet.version;
        this.command = packet.command;
        this.length = packet.length;
        ByteBuffer payload = ByteBuffer.wrap(packet.payload);
        this.flags = payload.getInt();
        this.picWidth = payload.getInt();
        this.picHeight = payload.getInt();
        this.renderType = payload.getInt();
        this.encoderType = payload.getInt();
        this.srcVideoWidth = payload.getInt();
        if (payload.remaining() > 0) {
            this.payload = new byte[payload.remaining()];
            payload.get(this.payload);
            return;
        }
        this.payload = null;
    }

    /**
     * Length counts the six ints plus the frame bytes: a 1000-byte frame gives a length of 1024
     * and 1040 bytes of output in all.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(DataUtil.intToBytes(this.magic));
        stream.write(DataUtil.intToBytes(this.version));
        stream.write(DataUtil.intToBytes(this.command));
        byte[] data = this.payload;
        // header after the common fields is 24 bytes
        stream.write(DataUtil.intToBytes(data != null ? data.length + 24 : 24));
        stream.write(DataUtil.intToBytes(this.flags));
        stream.write(DataUtil.intToBytes(this.picWidth));
        stream.write(DataUtil.intToBytes(this.picHeight));
        stream.write(DataUtil.intToBytes(this.renderType));
        stream.write(DataUtil.intToBytes(this.encoderType));
        stream.write(DataUtil.intToBytes(this.srcVideoWidth));
        byte[] tail = this.payload;
        // A null payload sends the six ints with no frame data.
        if (tail != null) {
            stream.write(tail);
        }
        return stream.toByteArray();
    }
}
