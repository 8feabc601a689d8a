package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Class which implements traverse children servers functionality
 */
public abstract class DotcomTraversal
{
	/**
	 * Initial memory allocation avoids many reallocations.
	 */
	public static final int STRINGBUILDERMEM = 256 * 1024;
	
	 /**
	  * flag which manage parallel exec
	  */
	private boolean m_isParallel = false;
	
	/**
	 * Trying to find and create a traversal data object instance
	 * according to the request
	 * @param is
	 */
	public static final DotcomTraversal  createTraversal(IMSession is)
	{
		String 				type;
		DotcomTraversal	dta = null;
		
		try {
			type = is.getMpRequest().getParameter( "cTraversalType" );
		} catch( IOException e) {
			Helper.ERRORLOG( "DotcomTraversal.createTraversal","EXCEPTION: " + Helper.throwable2String(e)); 
			return( null );
		}

		if( type != null ) {
			try {
				Class cls = Class.forName(type, false, DotcomTraversal.class.getClassLoader());
				if( !DotcomTraversal.class.isAssignableFrom(cls) ) {
					Helper.ERRORLOG("DotcomTraversal.createTraversal", "Not a traversal type: " +type);
					return null;
				}
				dta = (DotcomTraversal)cls.newInstance();
			} catch (Exception e) {   
				Helper.ERRORLOG("DotcomTraversal.createTraversal", "Couldn't instantiate type: " +type);
				return null;
			}
		} else {   
			Helper.ERRORLOG("DotcomTraversal.createTraversal", "Couldn't find type parameter");
			return null;
		}
		
		return dta;
	}
  
	/**
	 * Main traverse execute
	 * @param is
	 * @return single result text
	 * @throws IOException
	 */
	public final String doAndCall(IMSession is) throws IOException, SQLException, IMException
	{
	   return doAndCall(is, true);
	}
  
   /**
	 * Main traverse execute
	 * @param is
	 * @return single result text
	 * @throws IOException
	 */
	public final String doAndCall(IMSession is, boolean topLevel) throws IOException, SQLException, IMException
    {
	  boolean 			      am_i_leaf;
	  String[] 		      direct_children;
	  Map 				      map = null;
	  MultipartRequest    mp_ret          = is.getMpRequestForIssue();
	  Properties          rspHeaders      = getResponseHeaders();
	  
	  am_i_leaf = amILeaf();

	  StringBuilder result = new StringBuilder(STRINGBUILDERMEM);

	  preDoJob(is, topLevel);
	  
	  Helper.DEBUG("DotcomTraversal doAndCall runs");
	  if (!am_i_leaf){
	     direct_children = getChildren();
		  if( direct_children != null ) {
			  Helper.DEBUG( "DotcomTraversal childs: " + Helper.toString( direct_children ));
			  if( m_isParallel ) {				
				 String  cls;
				 
				 //First of all - start new tasks
				 addParams(is);
                         
				 cls = getClass().getName();
				 mp_ret.addOrReplaceParam( "cTraversalType", cls, 0 );
				 Helper.DEBUG( "DotcomTraversal cTraversalType defined: " + cls );
			  
				 map = new HashMap();
				 for( int i =0 ; i < direct_children.length ; ++i ){
				    String     		       child       = direct_children[ i ];
               RemoteTask 		    task        = new RemoteTask(is, child, getRequestHeaders());

				    map.put( child, task );
				    task.start();
				  }
				  
				  //Second - do own job
				  String 			  s_result = doJob(is, am_i_leaf, topLevel);
				  if (s_result != null){ result.append(s_result); }

				  //now begin cycle collecting subtask results
				  for( int i =0 ; i < direct_children.length ; ++i ){
					 String 			  c_result;
					 RemoteTask 		     task;
					 
					 task = (RemoteTask) map.get(direct_children[ i ]);
					 if( task != null ) {
						try{						
						   task.join();
						   
						   StringBuilder	tResult = new StringBuilder(STRINGBUILDERMEM);

						   c_result = task.getResult();
						   if (c_result != null){tResult.append(c_result);}

						   result = concat(result, tResult);
						   rspHeaders = concatResponseHeaders(rspHeaders, task.getRspHeaders());
						}catch(InterruptedException e){
						   Helper.ERRORLOG( "DotcomTraversal Parallel: ", Helper.throwable2String(e));
						}
				     }
				  }
			  }else{
			     String  			     s_result = doJob(is, am_i_leaf, topLevel);
				  if (s_result != null){ result.append(s_result); }
				  
				  String     cls;

				  //copy parameters into partial request
				  addParams(is);
					
				  cls = getClass().getName();

				  //Add/modify param for cls name
				  mp_ret.addOrReplaceParam( "cTraversalType", cls, 0 );
				  Helper.DEBUG( "DotcomTraversal cTraversalType defined: " + cls );

				  for( int i =0 ; i < direct_children.length ; ++i ){
				     String              child = direct_children[ i ];
				     StringBuilder 	  partialResult = new StringBuilder(STRINGBUILDERMEM);
				     Properties rspHH          = new Properties();
				     String     pageResult;
				     
				     try{
				        pageResult = Dotcom.getMultipartHttpPage(child, "/dotcom/traverse.jsp", mp_ret, getRequestHeaders(), rspHH);     
				     } catch (Exception e){
				        pageResult = "PROBLEM: Couldn't reach " + child + " via http, exception is:" 
				           + Helper.throwable2String( e );				           
				     }
				     if (pageResult != null){ partialResult.append(pageResult); }
				     
				     result = concat(result, partialResult);
				     rspHeaders = concatResponseHeaders(rspHeaders, rspHH);
				  }
			  }
		   }else{
			   String  s_result = doJob(is, am_i_leaf, topLevel);
			   if (s_result != null){ result.append(s_result); }
		   }

	    }else{
	      String  s_result = doJob(is, am_i_leaf, topLevel);
	      if (s_result != null){ result.append(s_result); }
	    }
	    
	    // Pass the collected response headers on to the response
		 if (null != rspHeaders)
		 for (Enumeration en = rspHeaders.propertyNames(); en.hasMoreElements(); ) {
			 String hname = (String)en.nextElement();
			 is.response.setHeader(hname, rspHeaders.getProperty(hname));
		 } 

	    String s_tmp = doPostJob(is, am_i_leaf, result.toString() );
	    if (s_tmp != null){ result = new StringBuilder(s_tmp); }
	    
	    Helper.DEBUG( "DotcomTraversal result: " + result);

	    return result.toString();
    }

    /**
     * Before analyze parameters of incoming request. Usually (not obligatory))
     * @param is
     */
    abstract public void readParams( IMSession is ) throws IOException;
	
	/**
	 * Tells wheather current server is a leaf in the current tree
	 * @return
	 */
	abstract protected boolean amILeaf();
	
	/**
	 * Produces descendants array
	 * @return
	 */
	abstract protected String[] getChildren();

	/**
    * Supports separation of analyze request and execute steps
    * @param is
    */
   protected void preDoJob(IMSession is, boolean topLevel){};
	
   /**
    * Do the main deed
    * @param is
    * @param am_i_leaf
    * @return
    */
	abstract protected String doJob(IMSession is, boolean am_i_leaf, boolean topLevel);
	
	/**
	 * After all descendants answered or my job done, make wrap / modifications
	 * @param is
	 * @param am_i_leaf
	 * @param input
	 * @return
	 */
	protected String doPostJob(IMSession is, boolean am_i_leaf, String input) { return null;}
	
	 /**
	  * Concatenate partial results
	  * @param target
	  * @param appendix
	  * @return
	  */
	 protected StringBuilder concat(StringBuilder target, StringBuilder appendix)
	 {
	    target.append(appendix);		 
		 return target;
	 }
	  
	 /**
	  * Add some params to request before send. Override if necessary.
	  * @param is
	  */
	 protected void addParams(IMSession is){}
  
	 /**
	  * Use for add parallel traverse capability
	  * Call at constructor !!!
	  */
	 public void setParallel(){
	    m_isParallel = true;
	 }
    
    protected Properties getRequestHeaders() { return null; }
    protected Properties getResponseHeaders() { return null; }
    
    /**
     * Place holder
     * @param one
     * @param two
     * @return
     */
    protected Properties concatResponseHeaders(Properties one, Properties two) 
    { return null;}
    
}
