/*
 * getDB hands every caller the same connection, opening it on first use or after it was closed.
 * Because getDB is synchronized, concurrent callers never open two connections.
 */
package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The server's environment: its database connection, made from the settings
 * DB_URL, DB_USER and DB_PASSWORD.
 */
public class IMEnv extends IMEnvBase
{
	private static Connection s_db = null;

	public static synchronized Connection getDB() throws SQLException
	{
		if( null == s_db || s_db.isClosed() ) {
			try {
				Class.forName( "org.mariadb.jdbc.Driver" );
			} catch( ClassNotFoundException e ) {
				throw new SQLException( "No MariaDB driver: " + e.getMessage() );
			}
			String password = getEnv( "DB_PASSWORD" );
			// An unset password is sent as an empty one.
			s_db = DriverManager.getConnection( getEnv( "DB_URL" ), getEnv( "DB_USER" ), null == password ? "" : password );
		}
		return( s_db );
	}
}
