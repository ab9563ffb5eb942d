/*
 * Frames a control message: the body in data is written into transmissionData after a header of
 * magic, version, reserved and body length, and the buffer is then flipped for sending.
 * DataStructureManage hands instances out and resets the header fields each time.
 */
package com.lornevan.mina.common;

import org.apache.mina.core.buffer.IoBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlDataStructure extends DataStructure {

	private static Logger log=LoggerFactory.getLogger(ControlDataStructure.class);

	/**
	 * Bytes set() writes before the body: int magic (4), short version (2), short reserved (2) and
	 * int dataLen (4), which total 12.
	 */
	public static final int HEADER_LENGTH=12;

	public static int SYS_MAGIC=0x52434D53;
	public static short SYS_VERSION=1;

	private int magic;
	private short version;
	private short reserved;		/* reserved为保留字段 */
	private int dataLen;

	public ControlDataStructure() {
		this(SYS_MAGIC,SYS_VERSION);
	}

	private ControlDataStructure(int magic, short version) {
		this.magic = magic;
		this.version = version;
	}

	@Override
	public void set() {
		showMsgInfo("send", data);
		// dataLen comes from the limit, so data must already be flipped, as putData does. Example:
		// a 5-byte body gives dataLen 5 and a 17-byte transmissionData after the flip.
		dataLen=data.limit();
		transmissionData.putInt(magic);
		transmissionData.putShort(version);
		transmissionData.putShort(reserved);
		transmissionData.putInt(dataLen);
		transmissionData.put(data);
		transmissionData.flip();
	}

	public void putData(byte[] bytes) {
		data.put(bytes);
		// The flip sets position 0 and the limit to the bytes written, which set() reads as the
		// length and copies as the body.
		data.flip();
		showMsgInfo("receive", data);
	}

	public short getReserved() {
		return reserved;
	}

	public void setReserved(short reserved) {
		this.reserved = reserved;
	}

	public int getDataLen() {
		return dataLen;
	}

	public void setDataLen(int dataLen) {
		this.dataLen = dataLen;
	}

	public int getMagic() {
		return magic;
	}

	public void setMagic(int magic) {
		this.magic = magic;
	}

	public short getVersion() {
		return version;
	}

	public void setVersion(short version) {
		this.version = version;
	}

	private void showMsgInfo(String type,IoBuffer buf){
	}

}
