/*
 * Packs group into the high 16 bits and element into the low ones, giving one int used as key,
 * hash and equality.
 */
package mellevex.dicom;

/**
 * A DICOM tag: group and element.
 */
public class DicomTag
{
	final int m_tag;

	public DicomTag( int group, int element )
	{
		m_tag = ( group << 16 ) | ( element & 0xFFFF );
	}

	public boolean equals( Object other )
	{
		return( other instanceof DicomTag && m_tag == ((DicomTag)other).m_tag );
	}

	public int hashCode()
	{
		return( m_tag );
	}
}
