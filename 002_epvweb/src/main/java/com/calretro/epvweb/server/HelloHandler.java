/*
 * Jetty handler that answers every plain HTTP request with status 200 and one line of text saying
 * how to ask for a tile over a WebSocket.
 */
package com.calretro.epvweb.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Answers the plain HTTP requests to the WebSocket side server.
 */
public class HelloHandler extends AbstractHandler
{
	public void handle( String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response )
			throws IOException, ServletException
	{
		response.setContentType( "text/plain;charset=utf-8" );
		response.setStatus( HttpServletResponse.SC_OK );
		// Marking the request handled tells Jetty that no further handler needs to answer it.
		baseRequest.setHandled( true );
		response.getWriter().println( "EPV image server: send study,i,t,w,h over a WebSocket for a tile" );
	}
}
