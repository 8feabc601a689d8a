package mellevex.jsputil;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The fingerprint entry of one object of a study: its SOPIUID, SOP class, whether it is an
 * image, and its acquisition date and time. Its text is
 * &lt;SOPIUID,SOPCLASS,ISIMAGE,DATE,TIME&gt;, ISIMAGE being 1 or 0.
 */
public class ObjectFingerPrint
{
	String  m_sopiuid;
	String  m_sopclass;
	boolean m_isImage;
	String  m_date;
	String  m_time;

	public ObjectFingerPrint( String sopiuid, String sopclass, boolean isImage, String date, String time )
	{
		m_sopiuid  = sopiuid;
		m_sopclass = null == sopclass ? "" : sopclass;
		m_isImage  = isImage;
		m_date     = null == date ? "" : date;
		m_time     = null == time ? "" : time;
	}

	/**
	 * @return true when both entries have the same acquisition date and time
	 */
	public boolean compareDates( ObjectFingerPrint other )
	{
		return( m_date.equals( other.m_date ) && m_time.equals( other.m_time ));
	}

	public String getFingerPrint()
	{
		return( "<" + m_sopiuid + "," + m_sopclass + "," + ( m_isImage ? "1" : "0" ) + "," + m_date + "," + m_time + ">" );
	}

	public void writeTo( Writer wr ) throws IOException
	{
		wr.write( getFingerPrint() );
	}

	public boolean isImage() { return m_isImage; }

	public String getSopClassUID() { return m_sopclass; }

	/**
	 * Feeds what identifies this version of the object: its SOPIUID, date and time.
	 */
	public void toETag( MessageDigest md )
	{
		md.update( ( m_sopiuid + "," + m_date + "," + m_time + ";" ).getBytes( StandardCharsets.UTF_8 ));
	}

	/**
	 * Reads one entry whose opening '&lt;' was read already, up to and with the end character.
	 */
	public static ObjectFingerPrint readFrom( Reader rd, char end ) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int ch;
		while( -1 != ( ch = rd.read() ) && end != ch )
			sb.append( (char)ch );
		String[] fields = sb.toString().split( ",", -1 );
		if( end != ch || 5 != fields.length )
			throw new IOException( "Bad fingerprint entry: " + sb );
		return( new ObjectFingerPrint( fields[ 0 ], fields[ 1 ], "1".equals( fields[ 2 ] ), fields[ 3 ], fields[ 4 ] ));
	}
}
