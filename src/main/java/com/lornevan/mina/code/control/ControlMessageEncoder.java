/*
 * Writes control messages to the session and returns each message to DataStructureManage through
 * reUse.
 */
package com.lornevan.mina.code.control;

import com.lornevan.mina.common.ControlDataStructure;
import com.lornevan.mina.common.DataStructure;
import com.lornevan.mina.common.DataStructureManage;

import java.nio.charset.Charset;

import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class ControlMessageEncoder implements MessageEncoder<DataStructure> {

	private Charset charset;

	public ControlMessageEncoder(Charset charset) {
		this.charset = charset;
	}

	@Override
	public void encode(IoSession session, DataStructure message, ProtocolEncoderOutput out)
			throws Exception {
		// Any DataStructure that is not a ControlDataStructure fails this cast.
		ControlDataStructure cds = (ControlDataStructure) message;
		// A message with magic 0 is not written, only handed back to reUse at once.
		if (cds.getMagic() == 0) {
			DataStructureManage.reUse(cds);
		} else {
			message.set();
			out.write(message.getTransmissionData());
			WriteFuture wf = out.flush();
			// Here reUse also receives the WriteFuture from the flush.
			DataStructureManage.reUse(wf, message);
		}
	}
}
