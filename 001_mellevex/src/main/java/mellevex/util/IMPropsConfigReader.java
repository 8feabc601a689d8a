package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a configuration from the first of two .prp (properties) files that exists, and
 * reads it again when that file changes. With neither file the properties are empty.
 */
public class IMPropsConfigReader
{
	private final File[]         m_files;
	private String               m_loaded = null;
	private IMPropsConfiguration m_config = new IMPropsConfiguration( new Properties() );

	public IMPropsConfigReader( String path, String otherPath )
	{
		m_files = new File[] { new File( path ), new File( otherPath ) };
	}

	/**
	 * @return 1 when the configuration was (re)loaded because its file changed, else 0
	 */
	public synchronized int checkAndLoad()
	{
		File file = m_files[ 0 ].isFile() ? m_files[ 0 ] : m_files[ 1 ];
		String state = file.isFile() ? file.getPath() + "|" + file.lastModified() + "|" + file.length() : "";
		if( state.equals( m_loaded ))
			return( 0 );
		Properties props = new Properties();
		if( file.isFile() ) {
			try( InputStream in = new FileInputStream( file )) {
				props.load( in );
			} catch( IOException e ) {
				Helper.ERRORLOG( "IMPropsConfigReader.checkAndLoad", "Couldn't read " + file + ": " + e );
			}
		}
		boolean first = null == m_loaded;
		m_loaded = state;
		m_config = new IMPropsConfiguration( props );
		return( first && "".equals( state ) ? 0 : 1 );
	}

	public synchronized IMPropsConfiguration getConfiguration()
	{
		return( m_config );
	}
}
