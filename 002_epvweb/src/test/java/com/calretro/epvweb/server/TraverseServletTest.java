package com.calretro.epvweb.server;

import mellevex.TestDB;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomTraversal;
import mellevex.imsession.IMSession;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.jetty.server.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;

import static org.junit.Assert.*;

public class TraverseServletTest
{
	/** a traversal as a library caller writes one: sequential, its own job first */
	public static class Sequential extends DotcomTraversal
	{
		/**
		 * Reads nothing from the session; the traversal type alone is enough for these tests.
		 */
		public void readParams( IMSession is ) {}
		protected boolean amILeaf() { return false; }
		/**
		 * Returns null when the configuration cannot be read.
		 */
		protected String[] getChildren() {
			try { return DotcomConfig.selfChildren(); } catch( Exception e ) { return null; }
		}
		protected String doJob( IMSession is, boolean amILeaf, boolean topLevel ) { return "own job\n"; }
	}

	Server       m_war;
	HttpServer[] m_children = new HttpServer[ 2 ];
	String       m_url;
	/**
	 * Every child appends each request body it receives, so one string collects what the war
	 * forwarded to both children.
	 */
	String       m_received = "";

	/** children B and C answer as a child server would */
	private HttpServer child( String host, int port, final String answer ) throws Exception
	{
		// Backlog 0 leaves the queue length to the system default.
		HttpServer child = HttpServer.create( new InetSocketAddress( host, port ), 0 );
		child.createContext( "/dotcom/traverse.jsp", new HttpHandler() {
			public void handle( HttpExchange ex ) throws IOException {
				m_received += new Scanner( ex.getRequestBody(), "UTF-8" ).useDelimiter( "\\A" ).next();
				// The length counts characters, which equals the byte count only for ASCII answers
				// such as the ones used here.
				ex.sendResponseHeaders( 200, answer.length() );
				OutputStream out = ex.getResponseBody();
				out.write( answer.getBytes( "UTF-8" ));
				out.close();
			}
		} );
		child.start();
		return( child );
	}

	@Before
	public void setUp() throws Exception
	{
		int port = TestWar.freePort();
		System.setProperty( "HTTP_PORT", "" + port );
		System.setProperty( "DEVICE_ID", "A" );
		m_war = TestWar.start( port );
		m_url = "http://127.0.0.1:" + port + "/dotcom/traverse.jsp";
		// A is the root (this war, DEVICE_ID A); B is marked DBONLY and C MULTICLUSTER, which
		// gives the two problems checked in validatesTheTreeBelow.
		TestDB.exec( "insert into TARGETS (ID, HOST, PROTOCOL, PARENT, DBONLY, MULTICLUSTER) values ('A', '127.0.0.1', 'H', NULL, 0, 0),"
				+ " ('B', '127.0.0.2', 'H', 'A', 1, 0), ('C', '127.0.0.3', 'H', 'A', 0, 1)" );
		m_children[ 0 ] = child( "127.0.0.2", port, "foundCWL:B\nfoundObjectless:B\n" );
		m_children[ 1 ] = child( "127.0.0.3", port, "foundMultiple:C\n" );
	}

	@After
	public void tearDown() throws Exception
	{
		for( HttpServer child : m_children )
			child.stop( 0 );
		m_war.stop();
	}

	private String traverse( String type ) throws Exception
	{
		// Without a type a dummy field is posted, so the request is still a POST.
		return( TestWar.request( m_url, "application/x-www-form-urlencoded", null == type ? "x=1" : "cTraversalType=" + type ));
	}

	@Test
	public void validatesTheTreeBelow() throws Exception
	{
		String answer = traverse( "mellevex.dotcom.ValidateTraversal" );
		// The answers of both children appear in the reply, in TARGETS order: B and then C.
		assertTrue( answer, answer.startsWith( "200 " ) && answer.contains( "foundCWL:B\nfoundObjectless:B\nfoundMultiple:C\n" ));
		assertTrue( answer.contains( "Problem: 'B' is a CWL server under a non-CWL server: 'A'" ));
		assertTrue( answer.contains( "Problem: 'C' is a Multiple Enterprise server under a Single Enterprise server: 'A'" ));
		// B's foundObjectless line does not lead to an Object-less problem.
		assertFalse( answer.contains( "Object-less" ));
		// The children receive the request as multipart form data that carries the traversal type.
		assertTrue( m_received.contains( "name=\"cTraversalType\"" ) && m_received.contains( "mellevex.dotcom.ValidateTraversal" ));
	}

	@Test
	public void reportsAChildMarkedDown() throws Exception
	{
		// With PEERDOWN set, C is reported as unreachable while B still answers.
		TestDB.exec( "update TARGETS set PEERDOWN=1 where ID='C'" );
		String answer = traverse( "mellevex.dotcom.ValidateTraversal" );
		assertTrue( answer.contains( "PROBLEM: Couldn't reach C" ) && answer.contains( "foundCWL:B" ));
	}

	@Test
	public void runsASequentialTraversal() throws Exception
	{
		// C's server is stopped, so its request fails and is reported inline after B's answer.
		m_children[ 1 ].stop( 0 );
		String answer = traverse( Sequential.class.getName() );
		// The traversal's own job comes first, then the children's answers.
		assertTrue( answer, answer.startsWith( "200 own job\nfoundCWL:B\nfoundObjectless:B\nPROBLEM: Couldn't reach C via http" ));
		assertTrue( m_received.contains( Sequential.class.getName() ));
	}

	@Test
	public void refusesAMissingOrUnknownType() throws Exception
	{
		assertTrue( traverse( null ).startsWith( "400" ));
		// A class that is not a traversal is refused with 400, just like a missing type.
		assertTrue( traverse( "java.lang.String" ).startsWith( "400" ));
	}
}
