/*
 * Integration tests for the GWT RPC service and its side server. They run the web app in Jetty
 * with a temporary data folder, a generated keystore, two DICOM files and database rows describing
 * them. startWar creates all of this once, before any test, and every test reads that shared
 * state. Each RPC call is a GWT RPC body built from RPC plus a method, a string table and its
 * indices, posted through TestWar.request; replies are checked as "status body" text. The last
 * test also reaches the side server over plain HTTP, TLS and WebSocket, on ports also chosen in
 * startWar.
 */
package com.calretro.epvweb.server;

import mellevex.TestDB;
import mellevex.dicom.TestDicom;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClientFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.*;

public class EPVWebServiceImplTest
{
	/**
	 * GWT RPC header: version, flags, then the string-table size 7, followed by the first three
	 * strings (base URL, policy name, service interface); callers append the method name and the
	 * remaining strings and indices.
	 */
	static final String RPC = "7|0|7|http://127.0.0.1/epvweb/|ABCDEF|com.calretro.epvweb.client.EPVWebService|";
	/**
	 * Sent as the Content-Type header of every RPC post; TestWar.request also adds the matching
	 * X-GWT-Permutation header.
	 */
	static final String GWT = "text/x-gwt-rpc; charset=utf-8";
	/**
	 * Started by startWar and stopped by stopWar, so all tests share one server and one database.
	 */
	static Server s_server;
	static String s_url;
	/**
	 * Plain HTTP and WebSocket port of the side server, passed to the app as JETTY_PORT.
	 */
	static int    s_wsPort;
	static int    s_tlsPort;
	/**
	 * Holds the key pair made by keytool; the TLS test loads it again as its trust store, so the
	 * self-signed certificate is accepted.
	 */
	static File   s_keystore;

	@BeforeClass
	public static void startWar() throws Exception
	{
		// Everything the app reads lives under this folder: data/8.8 holds the study files and ssl
		// holds the keystore.
		File root = Files.createTempDirectory( "epv" ).toFile();
		File study = new File( root, "data/8.8" );
		study.mkdirs();
		new File( root, "ssl" ).mkdirs();
		s_keystore = new File( root, "ssl/.keystore" );
		// Runs the JDK's own keytool and requires exit code 0; CN=localhost matches the host name
		// that the TLS test connects to.
		assertEquals( 0, new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair", "-alias", "epv",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "JKS", "-keystore", s_keystore.getPath(),
				"-storepass", "secret", "-keypass", "secret" ).inheritIO().start().waitFor() );
		// words holds 36 16-bit pixels (6 by 6) as 72 bytes, with only each low byte set; bytes
		// holds 35 8-bit pixels (5 rows of 7).
		byte[] words = new byte[ 72 ], bytes = new byte[ 35 ];
		// Pixel k gets value k*7; pixel 28 (row 4, column 4) is 196, which tile3 expects as the
		// byte -60.
		for( int k = 0; k < 36; k++ )
			words[ 2 * k ] = (byte)( k * 7 );
		for( int k = 0; k < 35; k++ )
			bytes[ k ] = (byte)( k * 3 );
		// Tag 0028,0100 (Bits Allocated) is 16 for image 8.8.1 and 8 for 8.8.2, and tag 7FE0,0010
		// carries the pixel data.
		TestDicom.write( new File( study, "8.8.1" ), false, 0x0028, 0x0100, "US", new byte[] { 16, 0 }, 0x7FE0, 0x0010, "OW", words );
		TestDicom.write( new File( study, "8.8.2" ), false, 0x0028, 0x0100, "US", new byte[] { 8, 0 }, 0x7FE0, 0x0010, "OW", bytes );
		s_wsPort = TestWar.freePort();
		s_tlsPort = TestWar.freePort();
		// All system properties are set before TestWar.start, so they are in place when the app
		// starts.
		System.setProperty( "DATA_REPOSITORY", root.getPath() + "/data" );
		System.setProperty( "OPENSSL_VAR", root.getPath() + "/ssl" );
		System.setProperty( "KEYSTORE_PASSWORD", "secret" );
		System.setProperty( "JETTY_PORT", "" + s_wsPort );
		System.setProperty( "JETTY_PORT_SECURE", "" + s_tlsPort );
		int port = TestWar.freePort();
		s_server = TestWar.start( port );
		s_url = "http://127.0.0.1:" + port + "/epvweb/epv";
		// Runs after TestWar.start because start loads the schema. Rows give 6 by 6 for 8.8.1 and
		// 5 by 7 for 8.8.2, and 8.8.3 has another SOP class; answersTheDescriptorAndThePing checks
		// that 8.8.3 is left out of the descriptor.
		TestDB.exec( "insert into OBJECTS values ('8.8', '8.8.1', '1.2.840.10008.5.1.4.1.1.7', 6, 6, '', ''),"
				+ " ('8.8', '8.8.2', '1.2.840.10008.5.1.4.1.1.7', 5, 7, '', ''), ('8.8', '8.8.3', '1.2.840.10008.5.1.4.1.1.104.1', 0, 0, '', '')" );
	}

	@AfterClass
	public static void stopWar() throws Exception
	{
		s_server.stop();
	}

	static String descriptor( String study ) throws Exception
	{
		// Sends six strings instead of seven (no user name), so the string-table size 7 in RPC
		// becomes 6. Indices 1 to 4 name URL, policy, service and method; then 1 parameter of type
		// string 5 with value string 6, the study.
		return( TestWar.request( s_url, GWT, RPC.replace( "|7|", "|6|" ) + "getStudyDescriptor|java.lang.String/2004016611|" + study + "|1|2|3|4|1|5|6|" ));
	}

	static String tile( String method, String study, int i, int t, int w, int h ) throws Exception
	{
		// Five parameters follow: one String (index 5) and four ints (index 6, string "I"). The
		// study is string 7, and the ints are written inline: image, tile, width, height.
		return( TestWar.request( s_url, GWT, RPC + method + "|java.lang.String/2004016611|I|" + study
				+ "|1|2|3|4|5|5|6|6|6|6|7|" + i + "|" + t + "|" + w + "|" + h + "|" ));
	}

	/** tile 3 (4 by 4) of the 6 by 6 16-bit image 0: 2 by 2 pixels, the rest zero */
	static byte[] tile3() {
		// 4 by 4 pixels of 2 bytes each; only the low byte of each pixel is set. For y=1, x=1, the
		// pixel is (5*6+5)=35, value 245.
		byte[] b = new byte[ 32 ];
		for( int y = 0; y < 2; y++ )
			for( int x = 0; x < 2; x++ )
				b[ 2 * ( 4 * y + x ) ] = (byte)( ( ( 4 + y ) * 6 + 4 + x ) * 7 );
		return( b );
	}

	/**
	 * GWT RPC lists the elements of a returned array last to first, so expected payloads are built
	 * in that order.
	 */
	static String reversed( byte[] b )
	{
		StringBuilder sb = new StringBuilder();
		for( int k = b.length - 1; k >= 0; k-- )
			sb.append( b[ k ] ).append( ',' );
		return( sb.toString() );
	}

	@Test
	public void answersTheDescriptorAndThePing() throws Exception
	{
		// The "ping" study makes the service answer with a list that starts with the client
		// address 127.0.0.1.
		assertTrue( TestWar.request( s_url, GWT, RPC + "getStudyDescriptor|java.lang.String/2004016611|ping|u|1|2|3|4|2|5|5|6|7|" )
				.startsWith( "200 //OK[1,[\"127.0.0.1\"]" ));
		String two = TestWar.request( s_url, GWT, RPC + "getStudyDescriptor|java.lang.String/2004016611|8.8|u|1|2|3|4|2|5|5|6|7|" );
		assertTrue( two, two.contains( "sopiuid\\u003D\\\"8.8.2\\\"" ) && two.contains( "user\\u003D\\\"u\\\"" ));
		String one = descriptor( "8.8" );
		// Without a user parameter the descriptor still lists the image paths, and the 8.8.3
		// object with another SOP class is left out.
		assertTrue( one.contains( "8.8/8.8.1" ) && !one.contains( "8.8.3" ));
	}

	@Test
	public void servesTheTilesOfARegisteredStudy() throws Exception
	{
		// Loads the study's descriptor first; the tile calls below ask for images of study 8.8.
		descriptor( "8.8" );
		// image 1 is 8 bits, 7 columns wide: the words of tile 0 are the first 4 pixels of 4 rows
		StringBuilder words = new StringBuilder();
		// k runs from 15 down to 0 because of the reversed RPC order. Pixel k sits at row k/4,
		// column k%4; for example k=5 is index 1*7+1=8, with value 24.
		for( int k = 15; k >= 0; k-- )
			words.append( ( k / 4 * 7 + k % 4 ) * 3 ).append( ',' );
		// After the 16 values comes the array length 16 and then a type index.
		assertTrue( tile( "getImageWords", "8.8", 1, 0, 4, 4 ).startsWith( "200 //OK[" + words + "16,1," ));
		assertTrue( tile( "getImageBytes", "8.8", 0, 3, 4, 4 ).startsWith( "200 //OK[" + reversed( tile3() ) + "32,1," ));
		// A negative width and an unknown study both fail as status 500. The direct call below
		// shows the exception the service throws for the bad width.
		assertTrue( tile( "getImageWords", "8.8", 0, 0, -1, 4 ).startsWith( "500" ));
		assertTrue( tile( "getImageWords", "9.9", 0, 0, 4, 4 ).startsWith( "500" ));
		try {
			new EPVWebServiceImpl().getImageWords( "8.8", 0, 0, -1, 4 );
			fail();
		} catch( IllegalArgumentException e ) {
			assertEquals( "Invalid image dimensions", e.getMessage() );
		}
	}

	@Test
	public void writesTheDescriptorForAPlainGet() throws Exception
	{
		assertTrue( TestWar.request( s_url + "?sessionid=1&cStudy=8.8", null, null ).startsWith( "200 <?xml" ));
		// Without sessionid the plain GET answers 200 with an empty body.
		assertEquals( "200 ", TestWar.request( s_url + "?cStudy=8.8", null, null ));
	}

	@Test
	public void registersStudiesFromManyThreads() throws Exception
	{
		// Counts entries relative to the size before, since other tests may already have added
		// studies.
		int before = EPVWebServiceImpl.docs.size();
		Thread[] threads = new Thread[ 4 ];
		for( int k = 0; k < threads.length; k++ ) {
			threads[ k ] = new Thread( () -> { for( int n = 0; n < 1000; n++ ) EPVWebServiceImpl.AddStudyFromXML( "<study uid='x'/>" ); } );
			threads[ k ].start();
		}
		for( Thread t : threads )
			t.join();
		// 4 threads times 1000 calls must add exactly 4000 entries, so no concurrent registration
		// may be lost.
		assertEquals( before + 4000, EPVWebServiceImpl.docs.size() );
	}

	/** collects what a WebSocket receives */
	static class Received extends LinkedBlockingQueue<Object> implements WebSocket.OnTextMessage, WebSocket.OnBinaryMessage
	{
		/**
		 * A LinkedBlockingQueue, so the test thread can poll with a timeout for messages that
		 * Jetty threads add; binary frames are copied out of the shared buffer first.
		 */
		public void onOpen( Connection connection ) {}
		public void onClose( int closeCode, String message ) {}
		public void onMessage( String data ) { add( data ); }
		public void onMessage( byte[] data, int offset, int length ) { add( Arrays.copyOfRange( data, offset, offset + length )); }
	}

	@Test
	public void sideServerAnswersHttpTlsAndWebSocket() throws Exception
	{
		// The side server answers a plain GET on JETTY_PORT with a text that starts with its name.
		assertTrue( TestWar.request( "http://127.0.0.1:" + s_wsPort + "/", null, null ).startsWith( "200 EPV image server" ));

		KeyStore ks = KeyStore.getInstance( "JKS" );
		ks.load( new FileInputStream( s_keystore ), "secret".toCharArray() );
		TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
		tmf.init( ks );
		SSLContext tls = SSLContext.getInstance( "TLS" );
		// No key managers: the client only needs to trust the server's certificate loaded from the
		// keystore.
		tls.init( null, tmf.getTrustManagers(), null );
		HttpsURLConnection c = (HttpsURLConnection)new URL( "https://localhost:" + s_tlsPort + "/" ).openConnection();
		c.setSSLSocketFactory( tls.getSocketFactory() );
		assertTrue( new Scanner( c.getInputStream() ).nextLine().startsWith( "EPV image server" ));

		// Registers study 8.8 before asking for its tiles over the WebSocket.
		descriptor( "8.8" );
		WebSocketClientFactory factory = new WebSocketClientFactory();
		factory.start();
		Received received = new Received();
		WebSocket.Connection ws = factory.newWebSocketClient().open( new URI( "ws://127.0.0.1:" + s_wsPort + "/" ), received, 10, TimeUnit.SECONDS );
		// A message is "study,image,tile,width,height"; a known image is answered with a binary
		// frame holding the same bytes as the RPC tile.
		ws.sendMessage( "8.8,0,3,4,4" );
		assertArrayEquals( tile3(), (byte[])received.poll( 10, TimeUnit.SECONDS ));
		ws.sendMessage( "8.8,7,0,4,4" );
		// An image index without a file is answered with a text frame instead of a binary one.
		assertTrue( ( (String)received.poll( 10, TimeUnit.SECONDS )).startsWith( "ERROR: Unknown image 7" ));
		ws.close();
		factory.stop();
	}
}
