package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * The folders of the studies in the cache and the data repository, whose roots are the
 * settings CACHE_REPOSITORY and DATA_REPOSITORY.
 */
public class RepositoryHandler
{
	public static final int CACHE = 0;
	public static final int DATA  = 1;

	/**
	 * @return the study's folder in the repository, or null when it does not exist
	 */
	public static String getLocation( int repository, String study )
	{
		String root = IMEnvBase.getEnv( CACHE == repository ? "CACHE_REPOSITORY" : "DATA_REPOSITORY" );
		File   dir  = new File( root, study );
		return( dir.isDirectory() ? dir.getPath() : null );
	}
}
