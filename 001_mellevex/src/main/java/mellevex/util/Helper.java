package mellevex.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Logging and string helpers of the server. Log lines go to standard error.
 */
public class Helper
{
	public static void INFOLOG( String message )
	{
		log( "INFO", message );
	}

	public static void ERRORLOG( String message )
	{
		log( "ERROR", message );
	}

	public static void ERRORLOG( String where, String message )
	{
		log( "ERROR", where + ": " + message );
	}

	public static void DEBUG( String message )
	{
		log( "DEBUG", message );
	}

	private static void log( String level, String message )
	{
		System.err.println( level + " [" + Thread.currentThread().getName() + "] " + message );
	}

	public static String throwable2String( Throwable t )
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace( new PrintWriter( sw ));
		return( sw.toString() );
	}

	public static String toString( String[] values )
	{
		return( Arrays.toString( values ));
	}

	public static String toString( Throwable t )
	{
		return( throwable2String( t ));
	}

	/**
	 * Escapes a value for use inside a quoted SQL string literal.
	 */
	public static String sqlEncode( String value )
	{
		return( replace( replace( value, "\\", "\\\\" ), "'", "''" ));
	}

	/**
	 * Replaces every occurrence of what in text by with.
	 */
	public static String replace( String text, String what, String with )
	{
		return( text.replace( what, with ));
	}

	/**
	 * Turns a folder of task scripts (CASES_HOME, relative to the class root) into their
	 * package name: "lib/cases/" gives "lib.cases".
	 */
	public static String convertPathForJavaTask( String path )
	{
		String pkg = path.replace( '\\', '.' ).replace( '/', '.' );
		while( pkg.startsWith( "." ))
			pkg = pkg.substring( 1 );
		while( pkg.endsWith( "." ))
			pkg = pkg.substring( 0, pkg.length() - 1 );
		return( pkg );
	}
}
