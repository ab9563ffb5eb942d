/*
 * Precomputes the uppercase hex digit characters for every byte value, so a byte can be printed
 * with two array lookups.
 */
package hex.buffer;

public class HexTable
{

	public static final byte[] hexHighChars;
	public static final byte[] hexLowChars;
	
	static
	{
		final byte[] hexdigits = {
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
		};

		final int byteCount = 256;

		final byte[] hc = new byte[byteCount];
		final byte[] lc = new byte[byteCount];
		for (int j = 0; j < byteCount; j++)
		{
			// For 171 (0xAB), 171>>>4 is 10, giving 'A', and 171&0x0f is 11, giving 'B'. A signed
			// Java byte must be masked with 0xff before it is used as an index.
			hc[j] = hexdigits[(j >>> 4) & 0x0f];
			lc[j] = hexdigits[j & 0x0f];
		}
		
		hexHighChars = hc;
		hexLowChars = lc;
	}

}
