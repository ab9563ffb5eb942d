/*
 * Holds the fields of the media configuration packet: the common header values, twelve ints, and
 * an optional trailing device id. fromPacket reads them back from a received Packet in the same
 * order that ClientThread.sendConfig writes them.
 */
package app.projection.message;

import java.nio.ByteBuffer;

public class MediaConfig {
    public int audioChannelCount;
    public int audioFormat;
    public int audioFrequency;
    public int command;
    public String deviceId;
    public int length;
    /**
     * The four ASCII bytes are packed into one int in ByteBuffer's default big-endian order;
     * Packet and ScreenConfig use the same value.
     */
    public int magic = ByteBuffer.wrap(new byte[]{'R', 'D', 'P', ' '}).getInt();
    public int reservedA;
    public int reservedB;
    public int renderType;
    public int rotation;
    public int srcVideoHeight;
    public int srcVideoWidth;
    public int timestamp;
    public int version;
    public int videoDecoder;
    public int videoEncoder;

    /**
     * The payload needs at least 48 bytes or getInt throws BufferUnderflowException, and a null
     * payload fails at wrap. Any bytes after the twelve ints become deviceId in the default
     * charset; otherwise deviceId keeps its previous value.
     */
    public void fromPacket(Packet packet) {
        this.magic = packet.magic;
        this.version = packet.version;
        this.command = packet.command;
        this.length = packet.length;
        ByteBuffer payload = ByteBuffer.wrap(packet.payload);
        this.timestamp = payload.getInt();
        this.videoEncoder = payload.getInt();
        this.videoDecoder = payload.getInt();
        this.renderType = payload.getInt();
        this.rotation = payload.getInt();
        this.srcVideoWidth = payload.getInt();
        this.srcVideoHeight = payload.getInt();
        this.reservedA = payload.getInt();
        this.reservedB = payload.getInt();
        this.audioFormat = payload.getInt();
        this.audioFrequency = payload.getInt();
        this.audioChannelCount = payload.getInt();
        if (payload.remaining() > 0) {
            byte[] b = new byte[payload.remaining()];
            payload.get(b);
            this.deviceId = new String(b);
        }
    }

    @Override
    public String toString() {
        return "Struct_MEDIA_CONF{magic=" + this.magic + ", version=" + this.version + ", command=" + this.command + ", length=" + this.length + ", timestamp=" + this.timestamp + ", video_encoder=" + this.videoEncoder + ", video_decoder=" + this.videoDecoder + ", render_type=" + this.renderType + ", rotation=" + this.rotation + ", src_video_w=" + this.srcVideoWidth + ", src_video_h=" + this.srcVideoHeight + "" + this.reservedA + "" + this.reservedB + ", audio_format=" + this.audioFormat + ", audio_freq=" + this.audioFrequency + ", audio_channel_cnt=" + this.audioChannelCount + ", deviceId='" + this.deviceId + "'}";
    }
}
