/*
 * Base for framed messages: data holds the body and transmissionData holds the header plus body,
 * and each subclass's set() builds the second from the first. Both buffers start at 12 bytes and
 * grow or shrink as needed.
 */
package com.lornevan.mina.common;

import org.apache.mina.core.buffer.IoBuffer;

public abstract class DataStructure {

	public IoBuffer data;		/*net protocol body*/
	public IoBuffer transmissionData;	/*netprotocol body + head*/

	public DataStructure() {
		data=IoBuffer.allocate(ControlDataStructure.HEADER_LENGTH);
		data.setAutoExpand(true);
		data.setAutoShrink(true);
		transmissionData=IoBuffer.allocate(ControlDataStructure.HEADER_LENGTH);
		transmissionData.setAutoExpand(true);
		transmissionData.setAutoShrink(true);
	}

	public IoBuffer getData() {
		return data;
	}

	public void setData(IoBuffer data) {
		this.data = data;
	}

	public IoBuffer getTransmissionData() {
		return transmissionData;
	}

	public void setTransmissionData(IoBuffer transmissionData) {
		this.transmissionData = transmissionData;
	}

	public abstract void set();

}
