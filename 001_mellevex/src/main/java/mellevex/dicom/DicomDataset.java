package mellevex.dicom;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The top level elements of a DICOM file, with their values as read.
 */
public class DicomDataset
{
	private final Map<Integer, byte[]> m_elements = new HashMap<Integer, byte[]>();

	void put( int tag, byte[] value )
	{
		m_elements.put( tag, value );
	}

	/**
	 * @return the bytes of the element's value, or null when the element is absent
	 */
	public byte[] getElementBytes( DicomTag tag )
	{
		return( m_elements.get( tag.m_tag ));
	}

	/**
	 * @return the element's value as text without its padding, or null when it is absent
	 */
	public String getElementValue( DicomTag tag )
	{
		byte[] value = getElementBytes( tag );
		return( null == value ? null : new String( value, StandardCharsets.ISO_8859_1 ).trim() );
	}
}
