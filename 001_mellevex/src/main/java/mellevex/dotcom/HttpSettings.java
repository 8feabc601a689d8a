/*
 * Holds the scheme, host and port used to reach a device over HTTP. The first constructor rejects
 * a device reported down, looks the device id up in the target table, and throws if there is no
 * row. It chooses https when PROTOCOL is "S" and http otherwise. It takes the port from HTTPS_PORT
 * or HTTP_PORT, falling back to 443 or 80. The second constructor takes the values directly.
 */
package mellevex.dotcom;

import mellevex.exception.DeviceDownException;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMNetScript;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
* Simple class which provide http parameters related to device   
*
*/
public class HttpSettings
{
   private String m_host;
   private String m_scheme;
   private int 	  m_port;

   public HttpSettings( String server ) throws SQLException, IMException, IOException
   {
	  m_scheme = "";
	  m_host   = "";
	  m_port   = 0;
	  
      // A device reported down fails fast with DeviceDownException, before any query.
      if( IMNetScript.isPeerDown( server )) {
      	 throw( new DeviceDownException( server ));
      }
      
      StringBuilder 		qry = new StringBuilder( 512 );
      Connection      	db;

      db = IMEnv.getDB();
      qry.append("select HOST, PROTOCOL from ").append(IMEnvBase.getEnv("TARGETTBL"))
	      .append(" where ID='").append( server ).append("'");
      PreparedStatement st = db.prepareStatement( qry.toString() );
      ResultSet rs = st.executeQuery();
      
      if( ! rs.next() ){
    	 st.close();
    	 throw( new IMException( "No Target table entry for device: " + server ));
      }
      
      if("S".equals(rs.getString("PROTOCOL"))){
   	     m_scheme = "https";
		  
   	     // A missing or non-numeric setting is ignored, leaving m_port at 0. That, or any zero or
   	     // negative value, triggers the default port below.
   	     try{
    	    	    m_port = Integer.parseInt(IMEnvBase.getEnv("HTTPS_PORT"));
	     } catch( Throwable t ){};
		  
	     if (0 >= m_port){ m_port = 443; }
	  } else {
		 m_scheme = "http";
		  
		 try{
    	    	    m_port = Integer.parseInt(IMEnvBase.getEnv("HTTP_PORT"));
		 } catch( Throwable t ){};
		  
		 if (0 >= m_port){ m_port = 80; }
	  }
      
      m_host = rs.getString("HOST");
            
      rs.close();
      st.close();
   }

   public HttpSettings(String scheme, String host, int port){
	   m_scheme = scheme;
	   m_host = host;
	   // Port -1 means none was given: 443 for "https", 80 for every other scheme.
	   if( -1 == port ) {
		   if( "https".equals( m_scheme ))
			   m_port = 443;
		   else
			   m_port = 80;
	   } else
		   m_port = port;
   }

   //-------------------------------------------------------------------------

   public String getHost() {return m_host;}
   public String getScheme() {return m_scheme;}
   public int getPort() {return m_port;}
}
