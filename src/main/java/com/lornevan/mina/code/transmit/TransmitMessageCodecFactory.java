/*
 * Builds a MINA demuxing codec factory that passes raw IoBuffer messages through the supplied
 * decoder and encoder.
 */
package com.lornevan.mina.code.transmit;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.codec.demux.MessageDecoder;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class TransmitMessageCodecFactory extends DemuxingProtocolCodecFactory {

	private MessageDecoder decoder;
	private MessageEncoder<IoBuffer> encoder;
	public TransmitMessageCodecFactory(MessageDecoder decoder,MessageEncoder<IoBuffer> encoder)
	{
		this.decoder = decoder;
		this.encoder = encoder;
		addMessageDecoder(this.decoder);
		// Outgoing messages of type IoBuffer go to this encoder.
		addMessageEncoder(IoBuffer.class, this.encoder);
	}

}
