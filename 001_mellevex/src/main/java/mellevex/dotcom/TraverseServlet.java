/*
 * Handles GET and POST alike. It wraps the request in an IMSession and lets
 * DotcomTraversal.createTraversal pick the traversal. It then answers the doAndCall result as
 * UTF-8 plain text.
 */
package mellevex.dotcom;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The traversal endpoint (/dotcom/traverse.jsp): runs the traversal that cTraversalType
 * names on this server and its children, and answers the joined text.
 */
public class TraverseServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	protected void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		IMSession       is = new IMSession( request, response );
		DotcomTraversal dt = DotcomTraversal.createTraversal( is );
		// A null traversal is answered with 400 before any work is done.
		if( null == dt ) {
			response.sendError( HttpServletResponse.SC_BAD_REQUEST, "Missing or unknown cTraversalType" );
			return;
		}
		String result;
		try {
			result = dt.doAndCall( is );
		} catch( Exception e ) {
			// Any failure is logged with its stack trace and answered as 500 with only the
			// exception's text, so no partial result is written.
			Helper.ERRORLOG( "TraverseServlet.doPost", "EXCEPTION: " + Helper.throwable2String( e ));
			response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString() );
			return;
		}
		response.setContentType( "text/plain; charset=UTF-8" );
		response.getWriter().write( result );
	}

	protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		doPost( request, response );
	}
}
