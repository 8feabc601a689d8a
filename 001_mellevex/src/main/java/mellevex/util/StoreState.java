package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The stored attributes of a study (table STATETBL: STYIUID, ATTRNAME, ATTRVALUE).
 */
public class StoreState
{
	private final String     m_study;
	private final Properties m_attributes = new Properties();

	public StoreState( String study )
	{
		m_study = study;
	}

	public void load() throws SQLException
	{
		PreparedStatement stmt = IMEnv.getDB().prepareStatement( "select ATTRNAME, ATTRVALUE from "
				+ IMEnvBase.getEnv( "STATETBL" ) + " where STYIUID=?" );
		stmt.setString( 1, m_study );
		ResultSet rs = stmt.executeQuery();
		m_attributes.clear();
		while( rs.next() ) {
			if( null != rs.getString( 2 ))
				m_attributes.setProperty( rs.getString( 1 ), rs.getString( 2 ));
		}
		stmt.close();
	}

	public String getAttribute( String name )
	{
		return( m_attributes.getProperty( name ));
	}

	/**
	 * @return the id of the device that owns the study (attribute OwnerDevice), or null
	 */
	public String getOwnerDevice()
	{
		return( getAttribute( "OwnerDevice" ));
	}
}
