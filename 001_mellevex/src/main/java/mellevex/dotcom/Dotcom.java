/*
 * Sends HTTP requests to a device at the address that HttpSettings gives for it, and returns the
 * response body as UTF-8 text. Both public calls build a body and a content type and go through
 * getPage. The body is either written by the MultipartRequest, a URL-encoded form, or absent for a
 * plain GET. Response headers are copied into rspHeaders when it is given.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.util.MultipartRequest;

import org.eclipse.jetty.util.IO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * HTTP client for the devices of the server tree, reached at the scheme, host and port
 * that HttpSettings gives.
 */
public class Dotcom
{
	/**
	 * Posts the parameters of mp as multipart/form-data to a page of the device.
	 */
	public static String getMultipartHttpPage( String device, String page, MultipartRequest mp,
			Properties reqHeaders, Properties rspHeaders ) throws SQLException, IMException, IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// writeTo fills body, and its return value is sent as the Content-Type.
		String contentType = mp.writeTo( body );
		return( getPage( device, page, contentType, body.toByteArray(), reqHeaders, rspHeaders ));
	}

	/**
	 * Gets a page of the device, or posts postData as a form when it is not null.
	 */
	public static String getHttpPage( String device, String page, String postData,
			Properties reqHeaders, Properties rspHeaders ) throws SQLException, IMException, IOException
	{
		return( getPage( device, page, "application/x-www-form-urlencoded",
				null == postData ? null : postData.getBytes( "UTF-8" ), reqHeaders, rspHeaders ));
	}

	private static String getPage( String device, String page, String contentType, byte[] body,
			Properties reqHeaders, Properties rspHeaders ) throws SQLException, IMException, IOException
	{
		HttpSettings      hs   = new HttpSettings( device );
		HttpURLConnection conn = (HttpURLConnection)new URL( hs.getScheme(), hs.getHost(), hs.getPort(), page ).openConnection();
		if( null != reqHeaders ) {
			for( Enumeration en = reqHeaders.propertyNames(); en.hasMoreElements(); ) {
				String name = (String)en.nextElement();
				conn.setRequestProperty( name, reqHeaders.getProperty( name ));
			}
		}
		// Output is enabled only when there is a body, which makes HttpURLConnection send a POST;
		// without a body the request stays a GET.
		if( null != body ) {
			conn.setDoOutput( true );
			conn.setRequestProperty( "Content-Type", contentType );
			OutputStream out = conn.getOutputStream();
			out.write( body );
			out.close();
		}
		int code = conn.getResponseCode();
		// Any 4xx or 5xx status becomes an IOException, so rspHeaders is then left untouched.
		if( code >= 400 )
			throw new IOException( "HTTP " + code + " " + conn.getResponseMessage() + " from device " + device );
		for( Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet() ) {
			// The status line comes back under a null key and is skipped; for a repeated header
			// only its first value is kept.
			if( null != header.getKey() && null != rspHeaders )
				rspHeaders.setProperty( header.getKey(), header.getValue().get( 0 ));
		}
		InputStream in = conn.getInputStream();
		String text = IO.toString( in, "UTF-8" );
		in.close();
		return( text );
	}
}
