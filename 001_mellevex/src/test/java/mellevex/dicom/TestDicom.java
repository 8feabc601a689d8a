/*
 * Builds a DICOM Part 10 file in memory: a 128-byte zero preamble, DICM, the transfer syntax UID
 * (0002,0010), then the caller's elements in explicit or implicit VR little endian. The private
 * element method writes one tag, VR and length header plus the value, and write calls it for each
 * element and for the parts of a sequence.
 */
package mellevex.dicom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Test helper: writes DICOM Part 10 files.
 */
public class TestDicom
{
	/**
	 * @param elements group, element, VR and value (byte[]) of each element; a null value
	 *        writes a sequence of undefined length holding one item
	 */
	public static void write( File file, boolean explicit, Object... elements ) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write( new byte[ 128 ] );
		out.write( "DICM".getBytes( "US-ASCII" ));
		// The meta element is always explicit VR; 1.2.840.10008.1.2.1 is explicit and
		// 1.2.840.10008.1.2 is implicit VR little endian.
		element( out, true, 0x0002, 0x0010, "UI", ( explicit ? "1.2.840.10008.1.2.1" : "1.2.840.10008.1.2" ).getBytes( "US-ASCII" ));
		// Elements come in groups of four; an incomplete last group throws
		// ArrayIndexOutOfBoundsException.
		for( int i = 0; i < elements.length; i += 4 ) {
			byte[] value = (byte[])elements[ i + 3 ];
			if( null == value ) {
				// Undefined length (-1, written as 0xFFFFFFFF) sequence, one item holding
				// (0008,1155) = 1.2.3, then item and sequence delimiters of length 0; item tags
				// never carry a VR.
				element( out, explicit, (Integer)elements[ i ], (Integer)elements[ i + 1 ], "SQ", null );
				element( out, false, 0xFFFE, 0xE000, null, null );
				element( out, explicit, 0x0008, 0x1155, "UI", "1.2.3".getBytes( "US-ASCII" ));
				element( out, false, 0xFFFE, 0xE00D, null, new byte[ 0 ] );
				element( out, false, 0xFFFE, 0xE0DD, null, new byte[ 0 ] );
			} else {
				element( out, explicit, (Integer)elements[ i ], (Integer)elements[ i + 1 ], (String)elements[ i + 2 ], value );
			}
		}
		Files.write( file.toPath(), out.toByteArray() );
	}

	private static void element( ByteArrayOutputStream out, boolean explicit, int group, int element, String vr, byte[] value )
	{
		// Odd lengths are padded to even: 1.2.3 has 5 bytes and is written as 6, Arrays.copyOf
		// adding one zero byte.
		int length = null == value ? -1 : value.length + value.length % 2;
		// 12 bytes fit the longest header: tag 4, VR 2, reserved 2, length 4.
		ByteBuffer b = ByteBuffer.allocate( 12 ).order( ByteOrder.LITTLE_ENDIAN );
		b.putShort( (short)group ).putShort( (short)element );
		if( !explicit ) {
			b.putInt( length );
		} else if( Arrays.asList( "OB", "OW", "SQ", "UT" ).contains( vr )) {
			b.put( vr.getBytes() ).putShort( (short)0 ).putInt( length );
		} else {
			b.put( vr.getBytes() ).putShort( (short)length );
		}
		out.write( b.array(), 0, b.position() );
		if( null != value )
			out.write( Arrays.copyOf( value, length ), 0, length );
	}
}
