package mellevex.imsession;

import mellevex.util.MultipartRequest;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One request to the server, with its response.
 */
public class IMSession
{
	public final HttpServletResponse response;

	private final HttpServletRequest m_request;
	private MultipartRequest         m_mpRequest = null;

	public IMSession( HttpServletRequest request, HttpServletResponse response )
	{
		m_request     = request;
		this.response = response;
	}

	/**
	 * @return the parameters of the request, read once
	 */
	public synchronized MultipartRequest getMpRequest() throws IOException
	{
		if( null == m_mpRequest )
			m_mpRequest = new MultipartRequest( m_request );
		return( m_mpRequest );
	}

	/**
	 * @return the request as it is sent on to other servers: the same parameters, with what
	 *         is added to them
	 */
	public MultipartRequest getMpRequestForIssue() throws IOException
	{
		return( getMpRequest() );
	}
}
