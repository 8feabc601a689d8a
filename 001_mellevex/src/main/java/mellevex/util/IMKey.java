package mellevex.util;

import java.util.Base64;

/**
 * Key and encoding helpers.
 */
public class IMKey
{
	/**
	 * Base64 encoder giving text.
	 */
	public static class Base64Encoder
	{
		public String encode( byte[] data )
		{
			return( Base64.getEncoder().encodeToString( data ));
		}
	}

	public static final Base64Encoder m_base64Encoder = new Base64Encoder();
}
