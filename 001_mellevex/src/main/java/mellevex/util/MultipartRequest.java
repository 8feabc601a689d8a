package mellevex.util;

import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.MultiPartInputStream;
import org.eclipse.jetty.util.MultiPartOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * The parameters of a plain or a multipart/form-data request, which can be sent on as
 * multipart/form-data.
 */
public class MultipartRequest
{
	private final Map<String, Vector<String>> m_params = new LinkedHashMap<String, Vector<String>>();

	public MultipartRequest( HttpServletRequest request ) throws IOException
	{
		for( Map.Entry<String, String[]> param : request.getParameterMap().entrySet() ) {
			for( String value : param.getValue() )
				add( param.getKey(), value );
		}
		String contentType = request.getContentType();
		if( null != contentType && contentType.toLowerCase().startsWith( "multipart/form-data" )) {
			File                 tmp   = new File( System.getProperty( "java.io.tmpdir" ));
			MultiPartInputStream parts = new MultiPartInputStream( request.getInputStream(), contentType,
					new MultipartConfigElement( tmp.getPath(), -1, -1, 1024 * 1024 ), tmp );
			try {
				for( Part part : parts.getParts() ) {
					InputStream in = part.getInputStream();
					add( part.getName(), IO.toString( in, "UTF-8" ));
					in.close();
				}
				parts.deleteParts();
			} catch( ServletException | MultiException e ) {
				throw new IOException( e );
			}
		}
	}

	private void add( String name, String value )
	{
		Vector<String> values = m_params.get( name );
		if( null == values ) {
			values = new Vector<String>();
			m_params.put( name, values );
		}
		values.add( value );
	}

	/**
	 * @return the first value of the parameter, or null
	 */
	public String getParameter( String name )
	{
		Vector<String> values = m_params.get( name );
		return( null == values ? null : values.get( 0 ));
	}

	/**
	 * Sets the value at index of the parameter, or adds it when the parameter has fewer values.
	 */
	public void addOrReplaceParam( String name, String value, int index )
	{
		Vector<String> values = m_params.get( name );
		if( null != values && index < values.size() )
			values.set( index, value );
		else
			add( name, value );
	}

	/**
	 * Writes the parameters as a multipart/form-data body.
	 * @return the content type of the body, with its boundary
	 */
	public String writeTo( OutputStream out ) throws IOException
	{
		MultiPartOutputStream mp = new MultiPartOutputStream( out );
		for( Map.Entry<String, Vector<String>> param : m_params.entrySet() ) {
			for( String value : param.getValue() ) {
				mp.startPart( "text/plain; charset=UTF-8",
						new String[] { "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" } );
				mp.write( value.getBytes( "UTF-8" ));
			}
		}
		mp.close();
		return( "multipart/form-data; boundary=" + mp.getBoundary() );
	}
}
