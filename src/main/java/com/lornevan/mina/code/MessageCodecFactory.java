/*
 * Builds a MINA demuxing codec factory from one decoder and one encoder supplied by the caller.
 */
package com.lornevan.mina.code;

import com.lornevan.mina.common.DataStructure;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.codec.demux.MessageDecoder;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MessageCodecFactory extends DemuxingProtocolCodecFactory {

	private MessageDecoder decoder;

	private MessageEncoder<DataStructure> encoder;

	public MessageCodecFactory(MessageDecoder decoder,
			MessageEncoder<DataStructure> encoder) {
		this.decoder = decoder;
		this.encoder = encoder;
		addMessageDecoder(this.decoder);
		// The encoder is registered for DataStructure messages; the decoder is picked through its
		// decodable result.
		addMessageEncoder(DataStructure.class, this.encoder);
	}

}
