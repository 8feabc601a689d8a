/*
 * Checks the server tree by having each server report its own kind while checking what its
 * descendants report. Children run in parallel, and each server's own job is empty. doPostJob
 * receives the joined child output as newline-separated lines and passes it upward. It adds a
 * Problem line for each descendant kind not allowed under this server, then appends this server's
 * own markers so ancestors can check it too.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * All this does is verify that all children are valid.
 * The problems reported by all children are collected,
 * not just those of the first invalid child.
 */
public class ValidateTraversal extends DotcomTraversal
{   
   public ValidateTraversal()
   {
      setParallel();
   }
   
   /**
    * A server counts as a leaf when the children lookup returns null, which includes a failed
    * lookup.
    */
   protected boolean amILeaf()
   {
      return( getChildren() == null );
   }

   protected String doPostJob(IMSession is, boolean amILeaf, String result)
   {
      try{
         DotcomDevice self = DotcomConfig.selfDevice();      
         String retVal     = "";
           
         boolean amICWL = self.isDbOnly();
         boolean amIMultics = self.hasMultipleClusters();
         boolean amIObjectless = self.isNoObjectTable();

         // All child lines are copied upward, so markers and problems from deeper levels reach the
         // top.
         if (result != null && !"".equals(result)){
            retVal += result;
            StringTokenizer tok  = new StringTokenizer(result, "\n");
            while (tok.hasMoreElements()) {
               String token = tok.nextToken();
               // The substring offsets equal the prefix lengths: 9 for "foundCWL:", 14 for
               // "foundMultiple:", 16 for "foundObjectless:". Each leaves only the device id. The
               // object-less check applies only on a CWL server that is not object-less.
               if (!amICWL && token.startsWith("foundCWL:"))
                  retVal += "Problem: '" + token.substring(9) + "' is a CWL server under a non-CWL server: '" + self.getId() + "'\n";
               else if (!amIMultics && token.startsWith("foundMultiple:"))
                  retVal += "Problem: '" + token.substring(14) + "' is a Multiple Enterprise server under a Single Enterprise server: '" + self.getId() + "'\n";
               else if (amICWL && !amIObjectless && token.startsWith("foundObjectless:"))
                  retVal += "Problem: '" + token.substring(16) + "' is an Object-less CWL server under a Non-Object-less CWL server: '" + self.getId() + "'\n";
            }
         }
         // These markers are what the parent's doPostJob scans for.
         if( amICWL ) {
            retVal += "foundCWL:" + self.getId() + "\n";
            if( amIObjectless )
               retVal += "foundObjectless:" + self.getId() + "\n";
         }
         if( amIMultics ) {
            retVal += "foundMultiple:" + self.getId() + "\n";
         }
         
         return retVal;
      } catch( Exception e ){
         // On failure null is returned, which leaves the traversal's collected result unchanged.
         Helper.ERRORLOG("ValidateTraversal.doPostJob", "EXCEPTION: " + Helper.throwable2String(e));
      }
      return null;
   }  
   
   protected String doJob(IMSession is, boolean amILeaf, boolean topLevel)
   {
      return "";
   }

   public void readParams(IMSession is) throws IOException{}
   
   protected String[] getChildren()
   {
      try{
         return( DotcomConfig.selfChildren() );
      } catch( IMException e ) {
         Helper.ERRORLOG("ValidateTraversal.getAllChilds", "EXCEPTION: " + Helper.throwable2String(e));
      }     
      return( null );
   }

}
