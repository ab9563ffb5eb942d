/*
 * Decodes length-prefixed control messages: a 12-byte header of magic, version, reserved field and
 * body length, followed by the body. decodable reads the header to check magic and length and
 * reports whether the whole message has arrived; decode then reads the header again and copies the
 * fields and body into a ControlDataStructure for the next filter.
 */
package com.lornevan.mina.code.control;

import com.lornevan.mina.common.ControlDataStructure;
import com.lornevan.mina.common.DataStructureManage;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoder;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlMessageDecoder implements MessageDecoder {

	private Logger logger = LoggerFactory.getLogger(ControlMessageDecoder.class);

	private Charset charset;

	/** The largest body a control message may announce; a longer one is refused before it is buffered. */
	private static final int MAX_DATA_LEN = 1024 * 1024;

	public ControlMessageDecoder(Charset charset) {
		this.charset = charset;
	}

	/**
	 * 判断是否有足够的数据可以解码出一条消息
	 */
	@Override
	public MessageDecoderResult decodable(IoSession session, IoBuffer in) {
		MessageDecoderResult result = MessageDecoderResult.NOT_OK;
		// Fewer than 12 bytes cannot hold the header yet, so wait for more.
		if (in.remaining() < 12)
			return MessageDecoderResult.NEED_DATA;

		//1. MAGIC
		int magic = in.getInt();
		// A wrong magic closes the session and throws instead of returning NOT_OK.
		if (magic != 1380142419) {
			logger.error("magic " + magic + " is error " + session);
			session.close(true);
			throw new RuntimeException();
		}

		//2. 版本号
		in.getShort();

		//3. 预留 2字节
		in.getShort();

		//4. 数据LEN
		int len = in.getInt();

		// Length must be 1..1048576; e.g. 0 gives NOT_OK, and 20 with only 15 body bytes present
		// gives NEED_DATA.
		if (len <= 0 || len > MAX_DATA_LEN) {
			logger.error("data len is error " + len);
			result = MessageDecoderResult.NOT_OK;
		} else if (in.remaining() < len) {
			result = MessageDecoderResult.NEED_DATA;
		} else {
			result = MessageDecoderResult.OK;
		}

		return result;
	}

	/**
	 * 解码消息
	 */
	@Override
	public MessageDecoderResult decode(IoSession session, IoBuffer in,
                                       ProtocolDecoderOutput out) throws Exception {
		ControlDataStructure ds = DataStructureManage.getControlDataStructure();

		//1. MAGIC
		ds.setMagic(in.getInt());

		//2. 版本号
		ds.setVersion(in.getShort());

		//3. 预留 2字节
		ds.setReserved(in.getShort());

		//4. 数据LEN
		int len = in.getInt();
		ds.setDataLen(len);

		// decodable has already checked that len is in range and that the body is fully buffered.
		byte[] dataBytes = new byte[len];
		in.get(dataBytes);
		ds.putData(dataBytes);

		out.write(ds);
		return MessageDecoderResult.OK;
	}

	@Override
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
			throws Exception {
	}

}
