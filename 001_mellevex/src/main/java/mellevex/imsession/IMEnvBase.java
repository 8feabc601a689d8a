package mellevex.imsession;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the server: a Java system property of the name, else the environment
 * variable, else the defaults file mellevex.properties shipped with this library.
 */
public class IMEnvBase
{
	private static Properties s_defaults = null;

	public static String getEnv( String name )
	{
		String value = System.getProperty( name );
		if( null == value )
			value = System.getenv( name );
		if( null == value )
			value = getDefaults().getProperty( name );
		return( value );
	}

	private static synchronized Properties getDefaults()
	{
		if( null == s_defaults ) {
			s_defaults = new Properties();
			try( InputStream in = IMEnvBase.class.getResourceAsStream( "/mellevex.properties" )) {
				if( null != in )
					s_defaults.load( in );
			} catch( IOException e ) {
				e.printStackTrace();
			}
		}
		return( s_defaults );
	}
}
