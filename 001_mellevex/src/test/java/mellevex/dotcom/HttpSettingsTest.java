/*
 * Checks that HttpSettings takes scheme, host and port from a TARGETS row: protocol S gives https,
 * H gives http, and a row marked PEERDOWN or a missing id raises an exception.
 */
package mellevex.dotcom;

import mellevex.TestDB;
import mellevex.exception.DeviceDownException;
import mellevex.exception.IMException;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class HttpSettingsTest
{
	@Before
	public void setUp() throws Exception
	{
		TestDB.loadSchema();
		TestDB.exec( "insert into TARGETS (ID, HOST, PROTOCOL, PEERDOWN) values ('SEC', 'sec.example', 'S', 0),"
				+ " ('PLAIN', 'plain.example', 'H', 0), ('DOWN', 'down.example', 'H', 1)" );
		// The test expects 443 for https while HTTPS_PORT is unset, and 8123 for http from
		// HTTP_PORT.
		System.clearProperty( "HTTPS_PORT" );
		System.setProperty( "HTTP_PORT", "8123" );
	}

	@Test
	public void takesSchemeHostAndPortFromTheTargetTable() throws Exception
	{
		HttpSettings sec = new HttpSettings( "SEC" );
		assertEquals( "https", sec.getScheme() );
		assertEquals( "sec.example", sec.getHost() );
		assertEquals( 443, sec.getPort() );

		HttpSettings plain = new HttpSettings( "PLAIN" );
		assertEquals( "http", plain.getScheme() );
		assertEquals( 8123, plain.getPort() );
	}

	@Test( expected = DeviceDownException.class )
	public void refusesADeviceMarkedDown() throws Exception
	{
		// DOWN has PEERDOWN=1.
		new HttpSettings( "DOWN" );
	}

	@Test( expected = IMException.class )
	public void refusesAnUnknownDevice() throws Exception
	{
		// No TARGETS row has the id NONE.
		new HttpSettings( "NONE" );
	}
}
