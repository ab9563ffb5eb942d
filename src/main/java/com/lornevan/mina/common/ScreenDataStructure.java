/*
 * Frames a screen image message: set() writes the image description fields as a big-endian header
 * into transmissionData, follows them with the body in data, and flips the buffer for sending.
 * length is overwritten with the body's size at that point, so any value set earlier is replaced.
 */
package com.lornevan.mina.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenDataStructure extends DataStructure {

	private static Logger log=LoggerFactory.getLogger(ScreenDataStructure.class);

	public static final int HEADER_LENGTH=44;


	/**
	 * No constructor assigns magic or version, so both stay 0 until a setter is called.
	 */
	public int magic;
	public short version;
	public short reserved1 = 0;
	/**
	 * Java chars are 16-bit, and putChar writes each one as two bytes.
	 */
	public char  reserved2 = 0;
	public char  encode;
	public char  compress;
	public char  type;
	public int dt;
	public int x = 0;		/*  显示区域坐标*/
	public int y = 0;
	public int width;		/*  图像宽度*/
	public int height;		/*  图像高度*/
	public int pixelmode = 0;		/* pixel block mode*/
	public int pixelbits;
	public int length;		/*  图像数据长度*/
	public int angle;



	@Override
	public void set() {
		// The header written is 48 bytes: version and reserved1 (4), four chars (8), then nine
		// ints from dt through angle (36). Example: a 1000-byte body sets length to 1000 and
		// yields a 1048-byte transmissionData.
		length=data.limit();
		transmissionData.putShort(version);
		transmissionData.putShort(reserved1);
		transmissionData.putChar(reserved2);
		transmissionData.putChar(encode);
		transmissionData.putChar(compress);
		transmissionData.putChar(type);
		transmissionData.putInt(dt);
		transmissionData.putInt(x);
		transmissionData.putInt(y);
		transmissionData.putInt(width);
		transmissionData.putInt(height);
		transmissionData.putInt(pixelmode);
		transmissionData.putInt(pixelbits);
		transmissionData.putInt(length);
		transmissionData.putInt(angle);
		transmissionData.put(data);
		transmissionData.flip();
	}

	public void putData(byte[] bytes) {
		// The flip leaves position 0 and the limit at the size written, which set() reads as
		// length and copies as the body.
		data.put(bytes);
		data.flip();
	}

	public short getVersion() {
		return version;
	}

	public void setVersion(short version) {
		this.version = version;
	}

	public short getReserved1() {
		return reserved1;
	}

	public void setReserved1(short reserved1) {
		this.reserved1 = reserved1;
	}

	public char getReserved2() {
		return reserved2;
	}

	public void setReserved2(char reserved2) {
		this.reserved2 = reserved2;
	}

	public char getEncode() {
		return encode;
	}

	public void setEncode(char encode) {
		this.encode = encode;
	}

	public char getCompress() {
		return compress;
	}

	public void setCompress(char compress) {
		this.compress = compress;
	}

	public char getType() {
		return type;
	}

	public void setType(char type) {
		this.type = type;
	}

	public int getDt() {
		return dt;
	}

	public void setDt(int dt) {
		this.dt = dt;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getPixelmode() {
		return pixelmode;
	}

	public void setPixelmode(int pixelmode) {
		this.pixelmode = pixelmode;
	}

	public int getPixelbits() {
		return pixelbits;
	}

	public void setPixelbits(int pixelbits) {
		this.pixelbits = pixelbits;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getAngle() {
		return angle;
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}

	public int getMagic() {
		return magic;
	}

	public void setMagic(int magic) {
		this.magic = magic;
	}

}
