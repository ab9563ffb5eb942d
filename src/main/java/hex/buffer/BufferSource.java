package hex.buffer;

/**
 * Something that hands out regions of bytes (BufferRegion).
 */
public interface BufferSource
{
}
