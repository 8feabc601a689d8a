package mellevex.taskd;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Network side of the task scripts.
 */
public class IMNetScript
{
	/**
	 * @return true when the device is marked down (PEERDOWN) in the target table
	 */
	public static boolean isPeerDown( String device ) throws SQLException
	{
		PreparedStatement stmt = IMEnv.getDB().prepareStatement( "select PEERDOWN from "
				+ IMEnvBase.getEnv( "TARGETTBL" ) + " where ID=?" );
		stmt.setString( 1, device );
		ResultSet rs = stmt.executeQuery();
		boolean down = rs.next() && 0 != rs.getInt( 1 );
		stmt.close();
		return( down );
	}
}
