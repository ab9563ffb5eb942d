/*
 * A screen frame decoded from a MultiData payload: four ints (frame type, angle, width, height)
 * followed by the frame bytes, which run to the end of the payload.
 */
package app.screen;

import app.multi.MultiData;
import app.netutil.DataUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;

// 屏显指令内容
public class ScreenData {

    public int frameType;       // 结构类型
    public int angle;           // 旋转角度
    public int width;           // 视频帧宽度
    public int height;          // 视频帧高度
    public byte data[];         // 帧内容

    public ScreenData(MultiData multiData) {
        // For a ByteArrayInputStream, available() is every byte left, so data holds everything
        // after the 16-byte prefix. An IOException while reading is rethrown as
        // IllegalArgumentException, so callers need not declare it.
        ByteArrayInputStream lStream = new ByteArrayInputStream(multiData.payload);
        try {
            frameType = DataUtil.readInt(lStream);      // 结构类型
            angle = DataUtil.readInt(lStream);          // 旋转角度
            width = DataUtil.readInt(lStream);          // 视频帧宽度
            height = DataUtil.readInt(lStream);         // 视频帧高度
            data = DataUtil.readFully(lStream, lStream.available());    // 帧内容
        } catch (IOException e) {
            throw new IllegalArgumentException("incomplete screen payload", e);
        }
    }

    public ScreenData() {
    }

    public ScreenData(int frameType, int angle, int width, int height, byte[] data) {
        this.frameType = frameType;
        this.angle = angle;
        this.width = width;
        this.height = height;
        this.data = data;
    }

    @Override
    public String toString() {
        // totalSize adds the 16 bytes of the four-int prefix to the frame length.
        return "ScreenData{" +
                "frameType=" + frameType +
                ", angle=" + angle +
                ", width=" + width +
                ", height=" + height +
                ", data=" + data.length +
                ", totalSize=" + (data.length + 16) +
                '}';
    }
}
