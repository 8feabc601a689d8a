/*
 * Jetty WebSocket handler that gives each connection its own TileSocket. A text message is split
 * into five comma fields and passed to ERFrameTiler.GetBytes, and the tile is sent back as a
 * binary message. An IllegalArgumentException is answered with an ERROR text, and an IOException
 * while sending is logged.
 */
package com.calretro.epvweb.server;

import mellevex.util.Helper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketHandler;

/**
 * WebSocket side of the image server: a text message "study,i,t,w,h" is answered with the
 * bytes of that tile (ERFrameTiler), or with a text error.
 */
public class MyWebSocketHandler extends WebSocketHandler
{
	public WebSocket doWebSocketConnect( HttpServletRequest request, String protocol )
	{
		return( new TileSocket() );
	}

	static class TileSocket implements WebSocket.OnTextMessage
	{
		private Connection m_connection = null;

		public void onOpen( Connection connection )
		{
			// Kept for the replies; onMessage relies on onOpen having run first.
			m_connection = connection;
		}

		public void onClose( int closeCode, String message )
		{
		}

		public void onMessage( String data )
		{
			try {
				try {
					// A study name containing a comma gives more than five fields and is refused;
					// split also drops trailing empty fields, so s,1,2,3, has four.
					String[] f = data.split( "," );
					if( 5 != f.length )
						throw new IllegalArgumentException( "Expected study,i,t,w,h" );
					// Only the numeric fields are trimmed; NumberFormatException extends
					// IllegalArgumentException, so a field such as x reaches the inner catch.
					byte[] bytes = ERFrameTiler.GetBytes( f[ 0 ], Integer.parseInt( f[ 1 ].trim() ), Integer.parseInt( f[ 2 ].trim() ),
							Integer.parseInt( f[ 3 ].trim() ), Integer.parseInt( f[ 4 ].trim() ));
					m_connection.sendMessage( bytes, 0, bytes.length );
				} catch( IllegalArgumentException e ) {
					m_connection.sendMessage( "ERROR: " + e.getMessage() );
				}
			} catch( IOException e ) {
				// Raised by either sendMessage, including the one sending the error text.
				Helper.ERRORLOG( "MyWebSocketHandler.onMessage", "Couldn't answer: " + e );
			}
		}
	}
}
