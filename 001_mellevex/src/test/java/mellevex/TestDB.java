/*
 * Test helpers that share the connection from IMEnv.getDB(): loadSchema rebuilds the tables from
 * the /schema.sql resource, exec runs parameterised statements, and stderrOf captures System.err
 * around a piece of code.
 */
package mellevex;

import mellevex.imsession.IMEnv;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: the shipped schema loaded afresh, rows inserted, standard error captured.
 */
public class TestDB
{
	public static void loadSchema() throws SQLException
	{
		InputStream in = TestDB.class.getResourceAsStream( "/schema.sql" );
		// The \A delimiter makes the Scanner return the whole resource as one token; -- comments
		// are stripped first so a semicolon inside a comment cannot split a statement.
		String schema = new Scanner( in, "UTF-8" ).useDelimiter( "\\A" ).next().replaceAll( "--[^\n]*", "" );
		for( String sql : schema.split( ";" )) {
			// Only CREATE TABLE IF NOT EXISTS pieces run, each after dropping its table so every
			// test starts with empty tables; any other statement in the schema is skipped.
			Matcher m = Pattern.compile( "CREATE TABLE IF NOT EXISTS (\\w+)" ).matcher( sql );
			if( m.find() ) {
				exec( "DROP TABLE IF EXISTS " + m.group( 1 ));
				exec( sql );
			}
		}
	}

	public static int exec( String sql, Object... params ) throws SQLException
	{
		PreparedStatement stmt = IMEnv.getDB().prepareStatement( sql );
		for( int i = 0; i < params.length; i++ )
			stmt.setObject( i + 1, params[ i ] );
		// execute returns true when the statement produced a result set, in which case 0 is
		// returned instead of an update count.
		int n = stmt.execute() ? 0 : stmt.getUpdateCount();
		stmt.close();
		return( n );
	}

	/** runs the code and returns what it wrote to standard error */
	public static String stderrOf( Runnable code )
	{
		PrintStream           old = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr( new PrintStream( err, true ));
		try {
			code.run();
		} finally {
			// Restored in finally, so a throwing Runnable still leaves System.err as before.
			System.setErr( old );
		}
		// The captured text is echoed to the real standard error so test runs still show it.
		old.print( err );
		return( err.toString() );
	}
}
