package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The referrers of a key within a category (table REFCOUNTTBL: CATEGORY, REFKEY, REFERRER).
 */
public class ReferenceCounter
{
	private final String         m_category;
	private final String         m_key;
	private final Vector<String> m_referrers = new Vector<String>();

	public ReferenceCounter( String category, String key )
	{
		m_category = category;
		m_key      = key;
	}

	public void load() throws SQLException
	{
		PreparedStatement stmt = IMEnv.getDB().prepareStatement( "select REFERRER from "
				+ IMEnvBase.getEnv( "REFCOUNTTBL" ) + " where CATEGORY=? and REFKEY=? order by REFERRER" );
		stmt.setString( 1, m_category );
		stmt.setString( 2, m_key );
		ResultSet rs = stmt.executeQuery();
		m_referrers.clear();
		while( rs.next() )
			m_referrers.add( rs.getString( 1 ));
		stmt.close();
	}

	public Enumeration<String> referrers()
	{
		return( m_referrers.elements() );
	}

	/**
	 * Removes the referrers in remove from the key of the category. The third, fourth and
	 * sixth parameters and the last one are taken as callers pass them and have no effect.
	 * @return true when every referrer handed in was removed
	 */
	public static boolean batch( String category, String key, Vector reserved1, Vector reserved2,
			Vector remove, Vector reserved3, int flags ) throws SQLException
	{
		int removed = 0;
		PreparedStatement stmt = IMEnv.getDB().prepareStatement( "delete from "
				+ IMEnvBase.getEnv( "REFCOUNTTBL" ) + " where CATEGORY=? and REFKEY=? and REFERRER=?" );
		for( Object referrer : remove ) {
			stmt.setString( 1, category );
			stmt.setString( 2, key );
			stmt.setString( 3, (String)referrer );
			removed += stmt.executeUpdate();
		}
		stmt.close();
		return( removed == remove.size() );
	}
}
