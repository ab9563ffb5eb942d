package hex.buffer;

/**
 * A run of size bytes taken from a BufferSource.
 */
public abstract class BufferRegion
{

	public final BufferSource source;
	public final int size;

	protected BufferRegion(BufferSource source, int size)
	{
		this.source = source;
		this.size = size;
	}

}
