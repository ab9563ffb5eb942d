/*
 * Exposes an NIO ByteBuffer as a region of this source through the inner BufferView.
 */
package hex.buffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BufferWrapper implements BufferSource
{

	/**
	 * Wraps an existing NIO ByteBuffer instance.
	 */
	public class BufferView extends BufferRegion
	{

		public BufferView(ByteBuffer bytes)
		{
			// The region size is the buffer's capacity, not its remaining bytes, and order()
			// switches the caller's own buffer to big-endian.
			super(BufferWrapper.this, bytes.capacity());
			buffer = bytes;
			buffer.order(ByteOrder.BIG_ENDIAN);
		}

		public ByteBuffer buffer;

	}

}
