/*
 * Serves study descriptors and image pixels over RPC and a plain GET, and keeps a shared static
 * list of recently loaded study documents. Each descriptor request fetches XML from StudyToolbox,
 * builds an ERDocServer from it and adds it to that list, pruning entries older than five minutes
 * on each addition. Servlet init starts a separate Jetty server with plain and TLS connectors, and
 * destroy stops it, both through one static server field.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.client.EPVWebService;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * The server side implementation of the RPC service.
 */
public class EPVWebServiceImpl
		extends RemoteServiceServlet
		implements EPVWebService {
  	
	public byte[] getImageBytes(String studyid,int i,int t, int w, int h) throws IllegalArgumentException
	{
  		return ERFrameTiler.GetBytes(studyid,i,t,w,h);
	}
	/**
	 * Reads the tile bytes as little-endian 16-bit values and copies the first w*h of them; for
	 * example w=2, h=3 needs at least 12 bytes, or IllegalArgumentException is thrown.
	 */
	public short[] getImageWords(String studyid,int i,int t, int w, int h)  throws IllegalArgumentException
	{
  		byte [] bytes= ERFrameTiler.GetBytes(studyid,i,t,w,h);
  		ByteBuffer buffer=ByteBuffer.wrap(bytes);
  		buffer.order(ByteOrder.LITTLE_ENDIAN);
  		ShortBuffer shorts=buffer.asShortBuffer();
  		// Computed as long so a large w*h cannot overflow int before the bounds check; that check
  		// also keeps the later int cast exact.
  		long count=(long)w*h;
  		if(w<0||h<0||count>shorts.remaining())
  			throw new IllegalArgumentException("Invalid image dimensions");
  		short [] ret=new short[(int)count];
  		for(int j=0;j<count;j++)
  			ret[j]=shorts.get(j);
  		return ret;
	}

		public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
		{
			// A missing sessionid or cStudy parameter ends the request with an empty response.
			String sessionid=request.getParameter("sessionid"); 
			String studyid=request.getParameter("cStudy");
			if(sessionid==null) {
			    return;
			}
			if (studyid==null) {
			    return;
			}
			String studyxml=null;
			try {
				studyxml=StudyToolbox.getStudyDescriptionXML(studyid, request.getRemoteHost(), null);
			} catch (Throwable th) {
				Helper.ERRORLOG(Helper.toString(th));
				// Failures are logged and rethrown wrapped, so the container reports an error
				// rather than writing a partial body.
				throw new ServletException(th);
			}
			AddStudyFromXML(studyxml);
			response.getWriter().write(studyxml);
		}
    @Override
    public String getStudyDescriptor(String studyid,String userid) {
    	String userip=this.getThreadLocalRequest().getRemoteHost();
    	// The literal studyid "ping" returns the caller's remote host without loading any study.
    	if(studyid.compareTo("ping")==0)
    		return userip;

    	String studyxml=null;
    	{
    		try {
				studyxml=StudyToolbox.getStudyDescriptionXML(studyid, userip, userid);
			} catch (Throwable th) {
				Helper.ERRORLOG(Helper.toString(th));
				// Any failure becomes IllegalArgumentException carrying only the message, the one
				// exception type the interface declares to RPC callers.
				throw new IllegalArgumentException(th.getMessage());
			}		
    	}		AddStudyFromXML(studyxml);
		return studyxml;
    }
    @Override
    public String getStudyDescriptor(String studyid)  {
    	String userip=this.getThreadLocalRequest().getRemoteHost();
    	if(studyid.compareTo("ping")==0)
    		return userip;

    	String studyxml=null;
    	try {
			studyxml=StudyToolbox.getStudyDescriptionXML(studyid, userip, null);
		} catch (Throwable th) {
			Helper.ERRORLOG(Helper.toString(th));
			throw new IllegalArgumentException(th.getMessage());
		}
    	AddStudyFromXML(studyxml);
		return studyxml;
    }
    
    /**
     * The document is registered and its images initialised only when InitFromXML returns true;
     * otherwise it is discarded. It joins the shared list before its images are initialised.
     */
    public static void AddStudyFromXML(String studyXML) {
		ERDocServer doc=new ERDocServer("dudurl");
		if(doc.InitFromXML(studyXML,"dud")) {
			AddDoc(doc);
			doc.InitAllImages();
			// -1 for all arguments: readjust priorities for every image
			doc.ReadjustImgPriorities(-1, -1, -1);
		}
	}

    static Server server=null;
    static ArrayList <ERDocServer> docs=new ArrayList<ERDocServer>();
    
    static synchronized void AddDoc(ERDocServer newDoc) {
    	boolean bPurge;
    	do {
	    	bPurge=false;
		    for(ERDocServer doc: docs) {
		    	if(doc.timeStamp.Elapsed()>300*1000) {//more than 5 minutes old
                    // Removing inside a for-each would make continued iteration throw
                    // ConcurrentModificationException, so each removal breaks out and the outer
                    // loop rescans from the start.
                    docs.remove(doc);//purge
                    bPurge=true;// restart search
                    break;
		    	}
		    }
    	} while(bPurge);//restart in case docs has been changed
	    docs.add(newDoc);	    
    }

	public void init() {
		startWebSocketServer();
	}
	
	public void destroy() {
		stopWebSocketServer();
	}
	
	public static   void startWebSocketServer() {
		try {	
		int port=8081;
		// A missing or non-numeric JETTY_PORT keeps the default 8081; any exception from lookup or
		// parsing is swallowed.
		try { port=Integer.parseInt(IMEnvBase.getEnv("JETTY_PORT")); } catch (Throwable th) { }
		int secure_port=8083;
		try { secure_port=Integer.parseInt(IMEnvBase.getEnv("JETTY_PORT_SECURE")); } catch (Throwable th) { }
		String keystoreFile=IMEnvBase.getEnv("OPENSSL_VAR")+"/.keystore";
		server = new Server();
		SelectChannelConnector connector=new SelectChannelConnector();
		connector.setPort(port);
		SslSelectChannelConnector ssl_connector = new SslSelectChannelConnector(); 
		ssl_connector.setPort(secure_port);
		SslContextFactory sslContextFactory = ssl_connector.getSslContextFactory();
		sslContextFactory.setKeyStorePath(keystoreFile);
		sslContextFactory.setKeyStorePassword(IMEnvBase.getEnv("KEYSTORE_PASSWORD"));
		server.setConnectors(new Connector[]{connector,ssl_connector});
		MyWebSocketHandler myWebSocketHandler=new MyWebSocketHandler();
		myWebSocketHandler.setHandler(new HelloHandler());
		server.setHandler(myWebSocketHandler);
		server.start();
		}
		catch (Throwable x) {
			x.printStackTrace();
			// release what did start, so no half-started server is left behind
			stopWebSocketServer();
			server=null;
		}		
	}
	public static void stopWebSocketServer() {
		// With no server created this does nothing; a failure while stopping is only printed.
		if(server !=null)
			try {
			server.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
