package mellevex.dotcom;

import mellevex.util.Helper;

import java.util.Properties;

/**
 * Simple class which let us organize true multithreading for dotcom/java traverse courses.
 * It gets a set of parameters on request creation.
 * After that it can make things for many clients in the correct manner.
 *
 */
public class RemoteHttpTask extends Thread 
{
   private final String       	m_childName;
   private final Properties        m_reqHeaders;
   private String              m_result     = null;
   private Properties     	       m_rspHeaders = null;
   private String              m_page       = null;
   private String              m_postData   = null;

   public RemoteHttpTask(String childName, String page, String postData, Properties reqHs)
   {
      m_childName       = childName;
      m_page            = page;
      m_postData        = postData;
      m_reqHeaders      = reqHs;
   }

   public void run()
   {
      Properties rspHs = new Properties();
      
      try {
         m_result = Dotcom.getHttpPage(m_childName, m_page, m_postData, m_reqHeaders, rspHs);
      } catch (Exception e){
         Helper.ERRORLOG("RemoteHttpTask.run", "EXCEPTION: "+Helper.throwable2String(e));
         m_result = "<FONT color=red>PROBLEM: Couldn't reach " + m_childName 
              + " via http (parallel), exception is:" + Helper.throwable2String( e ) + "</FONT><BR>";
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
