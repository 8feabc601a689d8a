package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

/**
 * Example of the fingerprint calls: prints a study's changed state, its changed list and
 * its ETag. With "write" after the study, first stores the current fingerprint in the
 * study's cache folder.
 * Usage: FingerPrintExample STUDY [write]
 */
public class FingerPrintExample
{
	public static void main( String[] args ) throws Exception
	{
		String      study   = args[ 0 ];
		FingerPrint current = FingerPrint.getCurrentFingerprint( study );
		if( args.length > 1 && "write".equals( args[ 1 ] )) {
			File folder = new File( IMEnvBase.getEnv( "CACHE_REPOSITORY" ), study );
			folder.mkdirs();
			Writer wr = new FileWriter( new File( folder, "fingerprint" ));
			current.writeTo( wr );
			wr.close();
		}
		System.out.println( "Changed state: " + FingerPrint.getChangedState( study ));
		System.out.println( "Changed list: " + current.getChangedList( FingerPrint.getStoredFingerprint( study )));
		System.out.println( "ETag: " + current.toETag() );
	}
}
