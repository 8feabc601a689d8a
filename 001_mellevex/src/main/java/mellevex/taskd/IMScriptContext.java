package mellevex.taskd;

import mellevex.util.Helper;

import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

/**
 * The context a task runs in. Tasks are queued and run one after the other: a task that a
 * running task creates is run when that one has ended.
 */
public class IMScriptContext
{
	/**
	 * Who a job is run for, and what it does.
	 */
	public static class JobInfo
	{
		final String m_owner;
		final String m_description;

		public JobInfo( String owner, String description )
		{
			m_owner       = owner;
			m_description = description;
		}
	}

	private static final LinkedList<Object[]> s_queue   = new LinkedList<Object[]>();
	private static boolean                    s_running = false;

	private final JobInfo m_job;

	public IMScriptContext( JobInfo job )
	{
		m_job = job;
	}

	/**
	 * Queues a task and runs the queue unless it is already running.
	 * @param commandLine the IMScript class name, then its arguments; double quotes group a word
	 * @param type how the command line is run; "class" is the one known
	 */
	public void createChildTask( String name, String commandLine, String type )
	{
		synchronized( s_queue ) {
			s_queue.add( new Object[] { this, name, commandLine, type } );
			if( s_running )
				return;
			s_running = true;
		}
		while( true ) {
			Object[] task;
			synchronized( s_queue ) {
				task = s_queue.poll();
				if( null == task ) {
					s_running = false;
					return;
				}
			}
			((IMScriptContext)task[ 0 ]).runTask( (String)task[ 1 ], (String)task[ 2 ], (String)task[ 3 ] );
		}
	}

	private void runTask( String name, String commandLine, String type )
	{
		Helper.INFOLOG( "Task " + name + " for " + m_job.m_owner + " (" + m_job.m_description + "): " + commandLine );
		if( !"class".equals( type )) {
			Helper.ERRORLOG( "IMScriptContext.runTask", "Unknown task type '" + type + "' of task " + name );
			return;
		}
		Vector<String> words = splitCommandLine( commandLine );
		IMScript script;
		try {
			script = (IMScript)Class.forName( words.remove( 0 )).newInstance();
		} catch( Exception e ) {
			Helper.ERRORLOG( "IMScriptContext.runTask", "Task " + name + " is not a script: " + Helper.throwable2String( e ));
			return;
		}
		String[]   args = words.toArray( new String[ words.size() ] );
		Properties opt  = new Properties();
		if( !script.parseArguments( args, opt )) {
			Helper.ERRORLOG( "IMScriptContext.runTask", "Task " + name + " not run, its arguments do not parse: " + commandLine );
			return;
		}
		int rc = script.runCommand( opt, args.length, this );
		Helper.INFOLOG( "Task " + name + " ended with " + rc );
	}

	static Vector<String> splitCommandLine( String commandLine )
	{
		Vector<String> words  = new Vector<String>();
		StringBuilder  word   = null;
		boolean        quoted = false;
		for( char c : commandLine.toCharArray() ) {
			if( '"' == c ) {
				quoted = !quoted;
				if( null == word )
					word = new StringBuilder();
			} else if( Character.isWhitespace( c ) && !quoted ) {
				if( null != word )
					words.add( word.toString() );
				word = null;
			} else {
				if( null == word )
					word = new StringBuilder();
				word.append( c );
			}
		}
		if( null != word )
			words.add( word.toString() );
		return( words );
	}
}
