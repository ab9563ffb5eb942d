/*
 * Reads and writes length-prefixed values on byte streams. Each length or int is four bytes, most
 * significant byte first, and a string is its UTF-8 bytes after such a prefix. writeString pairs
 * with readString and writeInt with readInt, while intToBytes and bytesToInt do the same four-byte
 * conversion on arrays. The readers throw IOException when a read returns fewer bytes than
 * expected or when a length exceeds 100 MiB.
 */
package app.netutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class DataUtil {
    public static String readString(InputStream input) throws IOException
    {
        byte[] tmpBuffer = new byte[4];
        // A single read call must return all four prefix bytes; any other count, including -1 at
        // end of stream, counts as a broken message.
        if (input.read(tmpBuffer) != 4) {
            throw new IOException("DataUtil.getLength error.");
        }

        // The data length.
        int length = 0;

        byte[] strBytes;

        //Input the data to the length.
        length  = (tmpBuffer[3]&0xFF) | (tmpBuffer[2]&0xFF)<<8
                | (tmpBuffer[1]&0xFF)<<16 | (tmpBuffer[0]&0xFF)<<24;
        if (length > 100 * 1024 * 1024)
            throw new IOException("The data length than more 104857600");

        String str = "";
        // A zero length, which writeString produces for an empty or null string, skips the payload
        // read and returns an empty string. A negative decoded value does the same.
        if (length > 0){
            strBytes = readFully(input,length);
            str = new String(strBytes, 0,strBytes.length, "utf-8");
        }

        return str;
    }

    public static void writeString (OutputStream output ,String str) throws IOException {
        if (str == null) {
            str = "";
        }

        byte[] strBuffer  = null;
        try {
            strBuffer = str.getBytes("utf-8");
        }catch (UnsupportedEncodingException ex){
            ex.printStackTrace();
        }

        // The prefix counts encoded bytes, not characters, so a non-ASCII string gets a length
        // larger than str.length().
        int length = strBuffer.length;
        byte[] resultBuffer = new byte[strBuffer.length+4];
        resultBuffer[0] = (byte)((length>>24) & 0xFF);
        resultBuffer[1] = (byte)((length>>16) & 0xFF);
        resultBuffer[2] = (byte)((length>>8) & 0xFF);
        resultBuffer[3] = (byte)(length & 0xFF);

        // Prefix and payload are built in one array so they reach the stream in a single write.
        System.arraycopy(strBuffer,0,resultBuffer,4,length);

        output.write(resultBuffer);
    }

    public static int bytesToInt(byte[] buffer)
    {
        int result  = (buffer[3]&0xFF) | (buffer[2]&0xFF)<<8
                | (buffer[1]&0xFF)<<16 | (buffer[0]&0xFF)<<24;
        return result;
    }

    public static byte[] intToBytes(int length) {
        byte[] resultBuffer = new byte[4];
        resultBuffer[3] = (byte)(length & 0xFF);
        resultBuffer[2] = (byte)((length>>8) & 0xFF);
        resultBuffer[1] = (byte)((length>>16) & 0xFF);
        resultBuffer[0] = (byte)((length>>24) & 0xFF);

        return resultBuffer;
    }

    public static byte[] readFully(InputStream input, int length) throws IOException {
        byte[] buffer = new byte[length];
        // One read call must deliver the whole payload; a shorter read is reported as a format
        // error.
        int read = input.read(buffer);

        if (length > 100 * 1024 * 1024)
            throw new IOException("The data length than more 104857600");

        if (read != length) {
            throw new IOException ("the message format is error.");
        }
        return buffer;
    }

    public static int readInt(InputStream input) throws IOException
    {
        byte[] tmpBuffer = new byte[4];
        int count = input.read(tmpBuffer);

        if (count < 4) {
            throw new IOException("Read int error,the int length < 4");
        }

        //Input the data to the length.
        int length  = (tmpBuffer[3]&0xFF) | (tmpBuffer[2]&0xFF)<<8
                | (tmpBuffer[1]&0xFF)<<16 | (tmpBuffer[0]&0xFF)<<24;

        return length;
    }

    public static void writeInt(OutputStream output, int length) throws IOException {

        byte[] resultBuffer = new byte[4];
        resultBuffer[3] = (byte)(length & 0xFF);
        resultBuffer[2] = (byte)((length>>8) & 0xFF);
        resultBuffer[1] = (byte)((length>>16) & 0xFF);
        resultBuffer[0] = (byte)((length>>24) & 0xFF);

        output.write(resultBuffer);
    }

}
