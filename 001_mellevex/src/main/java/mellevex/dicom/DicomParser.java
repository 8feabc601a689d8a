/*
 * Reads a whole DICOM Part 10 file into memory and walks its elements with a little endian buffer.
 * Only top level elements are kept, in a DicomDataset that getDataset returns once parse has
 * succeeded. The file meta group 0002 is always read with explicit VR, and its transfer syntax
 * element decides how the rest of the file is read.
 */
package mellevex.dicom;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * Reader of DICOM Part 10 files in explicit or implicit VR little endian, as the transfer
 * syntax of the file meta information says. Sequences and encapsulated values of undefined
 * length are passed over.
 */
public class DicomParser
{
	private static final int          ITEM_END       = 0xFFFEE00D;
	private static final int          SEQUENCE_END   = 0xFFFEE0DD;
	private static final String       IMPLICIT_VR_LE = "1.2.840.10008.1.2";
	private static final List<String> LONG_VRS       = Arrays.asList( "OB", "OD", "OF", "OL", "OV", "OW",
			"SQ", "SV", "UC", "UN", "UR", "UT", "UV" );

	private final String m_file;
	private DicomDataset m_dataset = null;

	public DicomParser( String file )
	{
		m_file = file;
	}

	public void parse() throws IOException
	{
		byte[] data = Files.readAllBytes( Paths.get( m_file ));
		// A Part 10 file has a 128-byte preamble and then the four letters DICM, so the first
		// element starts at offset 132.
		if( data.length < 132 || !"DICM".equals( new String( data, 128, 4, StandardCharsets.US_ASCII )))
			throw new IOException( "Not a DICOM file: " + m_file );
		ByteBuffer buf = ByteBuffer.wrap( data ).order( ByteOrder.LITTLE_ENDIAN );
		buf.position( 132 );
		DicomDataset dataset = new DicomDataset();
		try {
			// Peeks at the group of the next tag without moving the position; the meta group ends
			// at the first element of another group.
			while( buf.remaining() >= 2 && 0x0002 == buf.getShort( buf.position() ))
				readElement( buf, true, dataset );
			// An absent transfer syntax, or any other one, counts as explicit.
			boolean explicit = !IMPLICIT_VR_LE.equals( dataset.getElementValue( new DicomTag( 0x0002, 0x0010 )));
			while( buf.hasRemaining() )
				readElement( buf, explicit, dataset );
		} catch( BufferUnderflowException e ) {
			// Any length that runs past the end of the data lands here.
			throw new IOException( "Truncated DICOM file: " + m_file );
		}
		m_dataset = dataset;
	}

	/**
	 * Reads one element into the dataset (none for nested ones).
	 * @return its tag
	 */
	private int readElement( ByteBuffer buf, boolean explicit, DicomDataset dataset )
	{
		// Group goes in the high 16 bits and element in the low ones, the same packing as
		// DicomTag, so put and getElementBytes agree on keys.
		int tag = ( ( buf.getShort() & 0xFFFF ) << 16 ) | ( buf.getShort() & 0xFFFF );
		int length;
		if( explicit && 0xFFFE != ( tag >>> 16 )) {
			String vr = new String( new byte[] { buf.get(), buf.get() }, StandardCharsets.US_ASCII );
			// These VRs have two reserved bytes and then a 4-byte length; the others have a 2-byte
			// length.
			if( LONG_VRS.contains( vr )) {
				buf.getShort();
				length = buf.getInt();
			} else {
				length = buf.getShort() & 0xFFFF;
			}
		} else {
			length = buf.getInt();
		}
		// For an undefined length, children are read and dropped until an item or sequence
		// delimiter tag comes back.
		if( -1 == length ) {
			int child;
			do {
				child = readElement( buf, explicit, null );
			} while( ITEM_END != child && SEQUENCE_END != child );
		} else {
			byte[] value = new byte[ length ];
			buf.get( value );
			if( null != dataset )
				dataset.put( tag, value );
		}
		return( tag );
	}

	public DicomDataset getDataset()
	{
		return( m_dataset );
	}
}
