/*
 * Decodes incoming bytes as raw chunks: any readable data counts as a complete message, and each
 * decode copies out a chunk and passes it on as a new IoBuffer.
 */
package com.lornevan.mina.code.transmit;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoder;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransmitMessageDecoder implements MessageDecoder
{
	private Logger logger = LoggerFactory.getLogger(TransmitMessageDecoder.class);
	
	private Charset charset;
	
	int runIndex = 0;
	
	public TransmitMessageDecoder(Charset charset)
	{
		this.charset=charset;
	}
	
	
	/**
	 * 有数据即可解码，否则等待更多数据
	 */
	public MessageDecoderResult decodable(IoSession session, IoBuffer in)
	{
		// An empty buffer waits for more data.
		if(in.remaining()<=0)
			return MessageDecoderResult.NEED_DATA;
		
		return MessageDecoderResult.OK;
	}

	/**
	 * 解码消息
	 */
	public MessageDecoderResult decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out)
			throws Exception {


		byte[] bytes;
		//判断是否超过1024*1024*1 超过了 就分100个 字节取出去
		if(in.remaining()>=1024*1024*1)
		{
			bytes = new byte[100];
		}
		else
		{
			bytes = new byte[in.remaining()];
		}
		in.get(bytes);

		// Prints each chunk size to standard output.
		System.out.println("----"+bytes.length);
		out.write(IoBuffer.wrap(bytes));

		return MessageDecoderResult.OK;
	}
	
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
			throws Exception {
	}

}
