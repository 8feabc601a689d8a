package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Study level lookups of the object and study tables.
 */
public class StudyToolbox
{
	/**
	 * @return the source study recorded for the study (SRCSTYIUID), or the study itself
	 */
	public static String getSourceStudyDB( String study ) throws SQLException
	{
		PreparedStatement stmt = IMEnv.getDB().prepareStatement( "select SRCSTYIUID from "
				+ IMEnvBase.getEnv( "STUDYTBL" ) + " where STYIUID=?" );
		stmt.setString( 1, study );
		ResultSet rs = stmt.executeQuery();
		String source = rs.next() ? rs.getString( 1 ) : null;
		stmt.close();
		return( null == source || source.isEmpty() ? study : source );
	}

	/**
	 * The XML descriptor of a study: &lt;study uid address user&gt; holding an
	 * &lt;image sopiuid rows columns file&gt; for each image object, in SOPIUID order, the file
	 * being named by its SOPIUID in the study's data repository folder.
	 * @throws IMException for a study with no image objects or no data repository folder
	 */
	public static String getStudyDescriptionXML( String study, String userAddress, String user ) throws IMException, SQLException
	{
		String folder = RepositoryHandler.getLocation( RepositoryHandler.DATA, study );
		if( null == folder )
			throw new IMException( "Study " + study + " could not be located in data repository" );
		PreparedStatement stmt = IMEnv.getDB().prepareStatement( "select SOPIUID, IROWS, ICOLUMNS from "
				+ IMEnvBase.getEnv( "OBJECTTBL" ) + " where STYIUID=? and IROWS<>0 and ICOLUMNS<>0 order by SOPIUID" );
		stmt.setString( 1, study );
		ResultSet rs = stmt.executeQuery();
		try {
			Document doc   = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element  root  = doc.createElement( "study" );
			root.setAttribute( "uid", study );
			root.setAttribute( "address", null == userAddress ? "" : userAddress );
			root.setAttribute( "user", null == user ? "" : user );
			doc.appendChild( root );
			while( rs.next() ) {
				Element image = doc.createElement( "image" );
				image.setAttribute( "sopiuid", rs.getString( 1 ));
				image.setAttribute( "rows", rs.getString( 2 ));
				image.setAttribute( "columns", rs.getString( 3 ));
				image.setAttribute( "file", new File( folder, rs.getString( 1 )).getPath() );
				root.appendChild( image );
			}
			stmt.close();
			if( !root.hasChildNodes() )
				throw new IMException( "No image objects for study " + study );
			StringWriter xml = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform( new DOMSource( doc ), new StreamResult( xml ));
			return( xml.toString() );
		} catch( IMException e ) {
			throw e;
		} catch( Exception e ) {
			throw new IMException( "Couldn't write the descriptor of study " + study + ": " + e );
		}
	}
}
