/*
 * Represents one wire packet: a 16-byte header of magic, version, command and length ints,
 * followed by the payload. toByteBuffer encodes it with length taken from the payload, readHeader
 * parses a header, and toScreenConfig reads the payload as a screen-frame layout.
 */
package app.projection.message;

import java.nio.ByteBuffer;

public class Packet {
    public int command;
    public int length;
    public int magic = ByteBuffer.wrap(new byte[]{'R', 'D', 'P', ' '}).getInt();
    public byte[] payload;
    public int version;

    public Packet() {
    }

    /**
     * length is not set here; toByteBuffer derives it from the payload, so a null payload is sent
     * with length 0.
     */
    public Packet(int cmd, byte[] payload) {
        this.command = cmd;
        this.payload = payload;
    }

    public void readHeader(ByteBuffer buf) {
        this.magic = buf.getInt();
        this.version = buf.getInt();
        this.command = buf.getInt();
        this.length = buf.getInt();
    }

    /**
     * The backing array is sized exactly to header plus payload, so the whole array is the packet
     * whatever the buffer position.
     */
    public byte[] toByteArray() {
        ByteBuffer buf = toByteBuffer();
        return buf.array();
    }

    public ByteBuffer toByteBuffer() {
        byte[] data = this.payload;
        // A 4-byte payload gives a 20-byte buffer.
        ByteBuffer buf = ByteBuffer.allocate(data != null ? data.length + 16 : 16);
        buf.putInt(this.magic);
        buf.putInt(this.version);
        buf.putInt(this.command);
        byte[] body = this.payload;
        if (body != null) {
            buf.putInt(body.length);
            buf.put(this.payload);
        } else {
            buf.putInt(0);
        }
        // Rewinds so that readers of the returned buffer start at the header.
        buf.rewind();
        return buf;
    }

    /**
     * A present payload needs at least 24 bytes; a null payload sets only the header fields.
     */
    public ScreenConfig toScreenConfig() {
        ScreenConfig config = new ScreenConfig();
        config.magic = this.magic;
        config.version = this.version;
        config.command = this.command;
        config.length = this.length;
        byte[] data = this.payload;
        if (data != null) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            config.flags = buffer.getInt();
            config.picWidth = buffer.getInt();
            config.picHeight = buffer.getInt();
            config.renderType = buffer.getInt();
            config.encoderType = buffer.getInt();
            config.srcVideoWidth = buffer.getInt();
            if (buffer.remaining() > 0) {
                config.payload = new byte[buffer.remaining()];
                buffer.get(config.payload);
            }
        }
        return config;
    }
}
