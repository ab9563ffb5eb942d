/*
 * Frames of the multi-device protocol. Each frame has a 16-byte header of four ints (id, command,
 * reserved, payload length) followed by the payload. A frame is built from parts, parsed from a
 * byte array, or filled from a buffer by readHeader, and written back with toBytes or toBuffer.
 * nextId and nextCommand hand out sequence numbers under separate locks.
 */
package app.multi;

import app.netutil.DataUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Multi-Device 数据解析。
 */

public class MultiData {
    public int id;
    public int command;
    public int reserved;
    public int dataLength;
    public byte[] payload;

    public static int idCounter = 0;
    public static byte idLock[] = new byte[0];

    public static int commandCounter = 0;
    public static byte commandLock[] = new byte[0];

    /**
     * For null data, dataLength stays 0.
     */
    public MultiData(int id, int command, byte[] data) {
        this.id = id;
        this.command = command;
        reserved = 0;
        if (data != null) {
            this.dataLength = data.length;
        }
        payload = data;
    }

    /**
     * ByteBuffer reads the header big-endian by default. The payload is whatever follows byte 16
     * and is not checked against dataLength. An array shorter than 16 bytes throws
     * BufferUnderflowException.
     */
    public MultiData(byte[] array) {
        ByteBuffer buffer = ByteBuffer.wrap(array);
        this.id = buffer.getInt();
        this.command = buffer.getInt();
        this.reserved = buffer.getInt();
        this.dataLength = buffer.getInt();

        if (buffer.hasRemaining()) {
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            payload = data;
        }
    }

    public MultiData() {
    }

    /**
     * After Integer.MAX_VALUE is handed out, the counter wraps to MIN_VALUE and the next call
     * resets it to 0, so no id is ever negative.
     */
    public static int nextId() {
        synchronized(idLock) {
            if (idCounter < 0) {
                idCounter = 0;
            }
            return idCounter++;
        }
    }

    public static int nextCommand() {
        synchronized(commandLock) {
            if (commandCounter < 0) {
                commandCounter = 0;
            }
            return commandCounter++;
        }
    }

    /**
     * The caller must position the buffer at the header start with 16 bytes remaining; the payload
     * is left unread.
     */
    public void readHeader(ByteBuffer header) {
        this.id = header.getInt();
        this.command = header.getInt();
        this.reserved = header.getInt();
        this.dataLength = header.getInt();
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream lBout = new ByteArrayOutputStream();
        lBout.write(DataUtil.intToBytes(id));
        lBout.write(DataUtil.intToBytes(command));
        lBout.write(DataUtil.intToBytes(reserved));
        lBout.write(DataUtil.intToBytes(dataLength));
        if (payload != null) {
            lBout.write(payload);
        }
        return lBout.toByteArray();
    }

    public ByteBuffer toBuffer() throws IOException {
        // Allocated at exactly size(), so the put fills it. The rewind then makes the buffer
        // readable from byte 0.
        ByteBuffer lBuffer = ByteBuffer.allocate((payload != null ? payload.length : 0) + 16);
        lBuffer.put(this.toBytes());
        ((Buffer) lBuffer).rewind();
        return lBuffer;
    }

    public int size() {
        // Uses the actual payload length, which can differ from dataLength; toString shows both
        // values.
        return (payload != null ? payload.length : 0) + 16;
    }

    @Override
    public String toString() {
        return "MultiData{" +
                "id=" + id +
                ", command=" + command +
                ", reserved=" + reserved +
                ", total size =" + this.size() +
                ", data Len=" + dataLength +
                ", real data Len=" + (payload == null ? 0 : payload.length) +
                '}';
    }
}
