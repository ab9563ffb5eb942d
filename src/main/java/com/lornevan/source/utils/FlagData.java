/*
 * Wraps a slice of a byte array and converts it to and from Java primitives and UTF-8 text in
 * big-endian order. Each static write method encodes one value into a new array, and the get
 * methods decode from offset. toBytes adds a 4-byte big-endian length header and createBytes
 * strips it, so values can travel as frames. For example, writeInteger(5).toBytes() gives 00 00 00
 * 04 00 00 00 05, and createBytes on that array yields offset 4 and length 4, from which
 * getInteger returns 5. The numeric getters read a fixed width from offset and ignore length.
 */
package com.lornevan.source.utils;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class FlagData implements Serializable{
	private static final long serialVersionUID = 3438336903327144896L;
	private static final int HEAD_LENGTH = 4;
	private byte[] data;
	private int offset = 0;
	private int length;
	
	/**
	 * Nothing checks offset or length against the array, so reads past its end throw
	 * ArrayIndexOutOfBoundsException. The array is kept by reference, not copied.
	 */
	public FlagData(byte[] datas, int offset, int length){
		super();
		if(datas == null)
			throw new NullPointerException("FlagData.data is null.");
		
		this.offset = offset;
		this.length = length;
		this.data = datas;
	}
	
	public FlagData(byte[] datas){
		// datas.length is evaluated first, so a null array throws here, before the explicit check
		// with its message runs.
		this(datas, 0, datas.length);
	}
	
	public int getInteger() throws IOException{
		int val = ((data[offset + 3] & 0xFF) 
			| (data[offset + 2] & 0xFF) << 8
			| (data[offset + 1] & 0xFF) << 16
			| (data[offset + 0] & 0xFF) << 24);
		return val;
	}
	
	public long getLong() throws IOException{
		// Bytes from offset+4 down to offset are cast to long before shifting. An int shift of a
		// byte of 0x80 or more by 24 would go negative and sign-extend over the upper 32 bits.
		long val =
			(data[offset + 7] & 0xFF)
			| (data[offset + 6] & 0xFF) << 8
			| (data[offset + 5] & 0xFF) << 16
			| ((long)(data[offset + 4] & 0xFF)) << 24
			| ((long)(data[offset + 3] & 0xFF)) << 32
			| ((long)(data[offset + 2] & 0xFF)) << 40
			| ((long)(data[offset + 1] & 0xFF)) << 48
			| ((long)(data[offset + 0] & 0xFF)) << 56;
		return val;
	}
	
	public short getShort() throws IOException{
		int val = data[offset + 1] & 0xFF
			| ((data[offset + 0] & 0xFF) << 8);
		// The narrowing cast keeps the sign, so bytes FF FE give -2.
		return (short)val;
	}
	
	public float getFloat() throws IOException{
		int val = (data[offset + 3] & 0xFF) 
			| (data[offset + 2] & 0xFF) << 8
			| (data[offset + 1] & 0xFF) << 16
			| (data[offset + 0] & 0xFF) << 24;
		float fval = Float.intBitsToFloat(val);
		return fval;
	}
	
	public double getDouble() throws IOException{
		long val = (data[offset + 7] & 0xFF)
			| (data[offset + 6] & 0xFF) << 8
			| (data[offset + 5] & 0xFF) << 16
			| ((long)(data[offset + 4] & 0xFF)) << 24
			| ((long)(data[offset + 3] & 0xFF)) << 32
			| ((long)(data[offset + 2] & 0xFF)) << 40
			| ((long)(data[offset + 1] & 0xFF)) << 48
			| ((long)(data[offset + 0] & 0xFF)) << 56;
		double dval = Double.longBitsToDouble(val);
		return dval;
	}
	
	public boolean getBoolean() throws IOException{
		byte b = data[offset];
		// Only 0x01 counts as true; 0x02 or 0xFF read as false.
		return b == 0x01 ? true : false;
	}
	
	public String getUTF8String() throws IOException{
		// Decodes exactly length bytes starting at offset, such as the payload of a createBytes
		// frame.
		String val = new String(data, offset, length, "utf-8");
		return val;
	}
	
	public byte[] getBytes() throws IOException{
		// Returns the backing array itself, so writes through it change this object.
		return data;
	}

    public byte getByte() throws IOException{
        byte b = data[offset];
        return b;
    }

	public static FlagData writeInteger(int val){
		byte[] buf = new byte[]{ (byte)(val >> 24), (byte)(val >> 16), (byte)(val >> 8), (byte)val };
		return new FlagData(buf);
	}
	
	public static FlagData writeLong(long val){
		byte[] buf = new byte[]{
				(byte)(val >> 56), (byte)(val >> 48), (byte)(val >> 40), (byte)(val >> 32),
				(byte)(val >> 24), (byte)(val >> 16), (byte)(val >> 8), (byte)(val >> 0)
		};
		return new FlagData(buf);
	}
	
	public static FlagData writeShort(short val){
		byte[] buf = new byte[]{
				(byte)(val >> 8), (byte)(val >> 0)
		};
		return new FlagData(buf);
	}
	
	public static FlagData writeFloat(float val){
		int ival = Float.floatToIntBits(val);
		byte[] buf = new byte[]{ (byte)(ival >> 24), (byte)(ival >> 16), (byte)(ival >> 8), (byte)ival };
		return new FlagData(buf);
	}
	
	public static FlagData writeDouble(double val){
		long lval = Double.doubleToLongBits(val);
		byte[] buf = new byte[]{
				(byte)(lval >> 56), (byte)(lval >> 48), (byte)(lval >> 40), (byte)(lval >> 32),
				(byte)(lval >> 24), (byte)(lval >> 16), (byte)(lval >> 8), (byte)(lval >> 0)
		};
		return new FlagData(buf);
	}
	
	public static FlagData writeBoolean(boolean val){
		byte[] buf = new byte[1];
		buf[0] = val == false ? (byte)0x00:(byte)0x01;
		return new FlagData(buf);
	}
	
	public static FlagData writeUTF8String(String val){
		byte[] buf = null;
		try {
			// A null val throws NullPointerException here. If buf stayed null, the constructor
			// would throw one as well.
			buf = val.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return new FlagData(buf);
	}
	
	public static FlagData writeBytes(byte[] val){
		// Wraps val without copying it, so later changes to val show through.
		return new FlagData(val);
	}

    public static FlagData writeByte(byte val){
        byte[] buf = new byte[]{val};
        return new FlagData(buf);
    }

	public static FlagData createBytes(byte[] buffer) throws IOException{
		// The buffer must be longer than the header, so a frame made of the header alone is
		// rejected.
		if(buffer == null || buffer.length <= HEAD_LENGTH)
			throw new IOException("the error byte arrary.");
		
		// big-endian payload length in the first HEAD_LENGTH bytes
		int length = (buffer[3] & 0xFF) 
				| (buffer[2] & 0xFF) << 8
				| (buffer[1] & 0xFF) << 16
				| (buffer[0] & 0xFF) << 24;
		// Bytes after the payload are allowed and ignored. For example, a 10-byte buffer accepts a
		// length of up to 6, while 7 throws.
		if(length < 0 || length > buffer.length - HEAD_LENGTH)
			throw new IOException("the error byte arrary.");
		return new FlagData(buffer, HEAD_LENGTH, length);
	}
	
	
	public byte[] toBytes(){
		byte[] buf = new byte[HEAD_LENGTH + length];
		buf[0] = (byte)((length >> 24) & 0xFF);
		buf[1] = (byte)((length >> 16) & 0xFF);
		buf[2] = (byte)((length >> 8) & 0xFF);
		buf[3] = (byte)(length & 0xFF);
		// Copies only the slice from offset to offset+length, so the frame never carries bytes
		// from outside it.
		System.arraycopy(data, offset, buf, HEAD_LENGTH, length);
		return buf;
	}

}
