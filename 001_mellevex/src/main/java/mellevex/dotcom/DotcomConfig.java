package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * This server's place in the server tree: its own device (setting DEVICE_ID) and its
 * children, the devices of the target table whose PARENT it is.
 */
public class DotcomConfig
{
	public static DotcomDevice selfDevice() throws IMException
	{
		String id = IMEnvBase.getEnv( "DEVICE_ID" );
		try {
			PreparedStatement stmt = IMEnv.getDB().prepareStatement( "select DBONLY, MULTICLUSTER, NOOBJECTTABLE from "
					+ IMEnvBase.getEnv( "TARGETTBL" ) + " where ID=?" );
			stmt.setString( 1, id );
			ResultSet rs = stmt.executeQuery();
			if( !rs.next() ) {
				stmt.close();
				throw new IMException( "No Target table entry for this device: " + id );
			}
			DotcomDevice self = new DotcomDevice( id, 0 != rs.getInt( 1 ), 0 != rs.getInt( 2 ), 0 != rs.getInt( 3 ));
			stmt.close();
			return( self );
		} catch( SQLException e ) {
			throw new IMException( "Couldn't read this device " + id + ": " + e.getMessage() );
		}
	}

	/**
	 * @return the ids of this device's children, or null when it has none
	 */
	public static String[] selfChildren() throws IMException
	{
		String id = IMEnvBase.getEnv( "DEVICE_ID" );
		try {
			PreparedStatement stmt = IMEnv.getDB().prepareStatement( "select ID from "
					+ IMEnvBase.getEnv( "TARGETTBL" ) + " where PARENT=? order by ID" );
			stmt.setString( 1, id );
			ResultSet rs = stmt.executeQuery();
			Vector<String> children = new Vector<String>();
			while( rs.next() )
				children.add( rs.getString( 1 ));
			stmt.close();
			return( children.isEmpty() ? null : children.toArray( new String[ children.size() ] ));
		} catch( SQLException e ) {
			throw new IMException( "Couldn't read the children of " + id + ": " + e.getMessage() );
		}
	}
}
