package com.calretro.epvweb.server;

import mellevex.TestDB;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

/**
 * Test helper: the war (its web.xml) in Jetty on 127.0.0.1, and HTTP requests to it.
 */
public class TestWar
{
	public static int freePort() throws Exception
	{
		// Port 0 lets the system choose a free port; the socket is closed so that the server can
		// bind the port afterwards.
		ServerSocket s = new ServerSocket( 0 );
		s.close();
		return( s.getLocalPort() );
	}

	public static Server start( int port ) throws Exception
	{
		// Loaded before the server starts, so the app finds its tables when it starts.
		TestDB.loadSchema();
		Server server = new Server();
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setHost( "127.0.0.1" );
		connector.setPort( port );
		server.addConnector( connector );
		WebAppContext war = new WebAppContext( "src/main/webapp", "/" );
		// the test class path holds everything, Jetty included
		war.setParentLoaderPriority( true );
		// An empty server-class list lets the web app see Jetty's own classes as well.
		war.setServerClasses( new String[ 0 ] );
		server.setHandler( war );
		server.start();
		return( server );
	}

	/** @return the status code, a space, and the body */
	public static String request( String url, String contentType, String body ) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL( url ).openConnection();
		// With a body the request becomes a POST carrying the given content type and the
		// permutation header that GWT RPC requests carry; without one it is a plain GET.
		if( null != body ) {
			c.setDoOutput( true );
			c.setRequestProperty( "Content-Type", contentType );
			c.setRequestProperty( "X-GWT-Permutation", "ABCDEF" );
			OutputStream out = c.getOutputStream();
			out.write( body.getBytes( "UTF-8" ));
			out.close();
		}
		// Status 400 and above only have an error stream, so the body of a 500 can still be
		// returned.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		// "\A" matches only at the start of input, so the whole stream is read as one token; an
		// empty body gives "".
		Scanner sc = new Scanner( in, "UTF-8" ).useDelimiter( "\\A" );
		return( c.getResponseCode() + " " + ( sc.hasNext() ? sc.next() : "" ));
	}
}
