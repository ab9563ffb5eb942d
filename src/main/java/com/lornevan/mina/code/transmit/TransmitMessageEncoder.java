/*
 * Encodes each outgoing IoBuffer by calling free() on it and then writing the same buffer object
 * to the encoder output.
 */
package com.lornevan.mina.code.transmit;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class TransmitMessageEncoder implements MessageEncoder<IoBuffer>
{

	private Charset charset;
	
	public TransmitMessageEncoder(Charset charset)
	{
		this.charset=charset;
	}
	
	@Override
	public void encode(IoSession session, IoBuffer message, ProtocolEncoderOutput out)
			throws Exception {
		message.free();
		out.write(message);
	}	
}
