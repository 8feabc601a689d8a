package mellevex.dotcom;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * Simple class which let us organize true multithreading for dotcom/java traverse courses.
 * It gets a set of parameters on request creation.
 * After that it can make things for many clients in the correct manner.
 *
 */
public class RemoteTask extends Thread 
{
   private final IMSession    	m_is;
   private final String       	m_childName;
   private final Properties      m_reqHeaders;
   private String             	m_result     = null;
   private Properties     	     m_rspHeaders = null;

   public RemoteTask( IMSession is, String childName, Properties reqHs)
   {
      m_childName       = childName;
      m_is              = is;
      m_reqHeaders      = reqHs;
   }

   public void run()
   {
      Properties rspHs = new Properties();
     
      try{
         m_result = Dotcom.getMultipartHttpPage(m_childName, "/dotcom/traverse.jsp", m_is.getMpRequest(), m_reqHeaders, rspHs);
      } catch( Exception e) {
         Helper.ERRORLOG("RemoteTask.run", "EXCEPTION: "+Helper.throwable2String(e));
         m_result = "PROBLEM: Couldn't reach " + m_childName 
              + " via http (parallel), exception is:" + Helper.throwable2String( e );
      }
      
      m_rspHeaders = rspHs;
   }

   public String getResult()
   {
      return( m_result );
   }

   public Properties getRspHeaders()
   {
       return m_rspHeaders;
   }
}
