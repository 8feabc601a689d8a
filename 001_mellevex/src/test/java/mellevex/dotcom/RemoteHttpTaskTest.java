package mellevex.dotcom;

import mellevex.TestDB;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;

import static org.junit.Assert.*;

public class RemoteHttpTaskTest
{
	private HttpServer m_device;

	@Before
	public void setUp() throws Exception
	{
		TestDB.loadSchema();
		TestDB.exec( "insert into TARGETS (ID, HOST, PROTOCOL) values ('DEV', '127.0.0.1', 'H'), ('OFF', '127.0.0.9', 'H')" );
		// Port 0 lets the system pick a free port.
		m_device = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		m_device.createContext( "/page", new HttpHandler() {
			public void handle( HttpExchange ex ) throws java.io.IOException {
				Scanner sc   = new Scanner( ex.getRequestBody(), "UTF-8" ).useDelimiter( "\\A" );
				// hasNext is false for an empty body, so a GET echoes an empty string and its
				// answer has two spaces: GET  hello.
				String  body = sc.hasNext() ? sc.next() : "";
				// getFirst returns null when the header is absent, which appears as the text null
				// in the POST answer.
				byte[] answer = ( ex.getRequestMethod() + " " + body + " " + ex.getRequestHeaders().getFirst( "X-Req" )).getBytes( "UTF-8" );
				// Lets the test check that response headers reach getRspHeaders.
				ex.getResponseHeaders().add( "Expires", "0" );
				ex.sendResponseHeaders( 200, answer.length );
				OutputStream out = ex.getResponseBody();
				out.write( answer );
				out.close();
			}
		} );
		m_device.start();
		// Set after create so the port the system picked is known.
		System.setProperty( "HTTP_PORT", "" + m_device.getAddress().getPort() );
	}

	@After
	public void tearDown()
	{
		m_device.stop( 0 );
	}

	@Test
	public void fetchesAPageOnItsOwnThread() throws Exception
	{
		java.util.Properties headers = new java.util.Properties();
		headers.setProperty( "X-Req", "hello" );
		// Per the asserts, a null body makes a GET and a non-null one a POST carrying it.
		RemoteHttpTask get = new RemoteHttpTask( "DEV", "/page", null, headers );
		RemoteHttpTask post = new RemoteHttpTask( "DEV", "/page", "a=1", null );
		get.start();
		post.start();
		// Both tasks run concurrently; join waits for each before its result is read.
		get.join();
		post.join();
		assertEquals( "GET  hello", get.getResult() );
		assertEquals( "0", get.getRspHeaders().getProperty( "Expires" ));
		assertEquals( "POST a=1 null", post.getResult() );
	}

	@Test
	public void givesAProblemForADeviceThatIsNotRunning() throws Exception
	{
		RemoteHttpTask task = new RemoteHttpTask( "OFF", "/page", null, null );
		task.start();
		task.join();
		assertTrue( task.getResult().contains( "PROBLEM: Couldn't reach OFF" ));
	}
}
