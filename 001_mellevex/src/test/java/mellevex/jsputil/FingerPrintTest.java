/*
 * Checks FingerPrint for study 5.5: it is built from OBJECTS rows, written and read as text,
 * stored in the cache folder's fingerprint file or in a PbR object in the data folder, and
 * compared into a ChangedFlag or an ETag. settings runs once per class and points the folder
 * settings at a temporary directory. setUp reloads the schema and empties the study's folders, so
 * no test sees another test's stored fingerprint.
 */
package mellevex.jsputil;

import mellevex.TestDB;
import mellevex.dicom.TestDicom;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;

import static org.junit.Assert.*;

public class FingerPrintTest
{
	static final String STUDY = "5.5";
	static File s_root;

	@BeforeClass
	public static void settings() throws Exception
	{
		s_root = Files.createTempDirectory( "fingerprint" ).toFile();
		// Each setting becomes a system property naming its own folder under the temporary root.
		for( String name : new String[] { "CONF", "DOWNLOAD_HOME", "CACHE_REPOSITORY", "DATA_REPOSITORY" } ) {
			new File( s_root, name ).mkdirs();
			System.setProperty( name, new File( s_root, name ).getPath() );
		}
	}

	@Before
	public void setUp() throws Exception
	{
		TestDB.loadSchema();
		// Two objects of the study, differing only in the last column, 101010 against 111111.
		TestDB.exec( "insert into OBJECTS values (?, '5.5.1', '1.2.840.10008.5.1.4.1.1.7', 8, 8, '20240101', '101010'),"
				+ " (?, '5.5.2', '1.2.840.10008.5.1.4.1.1.7', 8, 8, '20240101', '111111')", STUDY, STUDY );
		for( File dir : new File[] { new File( s_root, "CACHE_REPOSITORY/" + STUDY ), new File( s_root, "DATA_REPOSITORY/" + STUDY ) } ) {
			dir.mkdirs();
			// Only files directly in each folder are deleted.
			for( File f : dir.listFiles() )
				f.delete();
		}
		// Without this file no SOP class is watched, which etagCountsImagesAndTheWatchedClasses
		// relies on at its start.
		new File( s_root, "CONF/viewerNotifySOPClasses.prp" ).delete();
	}

	private static String text( FingerPrint fp ) throws Exception
	{
		StringWriter wr = new StringWriter();
		fp.writeTo( wr );
		return( wr.toString() );
	}

	@Test
	public void comparesTheStoredFingerprintWithTheCurrentOne() throws Exception
	{
		// No fingerprint is stored yet, and the test expects 0 rather than any ChangedFlag value.
		assertEquals( 0, FingerPrint.getChangedState( STUDY ));

		Writer wr = new FileWriter( new File( s_root, "CACHE_REPOSITORY/" + STUDY + "/fingerprint" ));
		FingerPrint.getCurrentFingerprint( STUDY ).writeTo( wr );
		wr.close();
		assertEquals( ChangedFlag.UNCHANGED.getIntValue(), FingerPrint.getChangedState( STUDY ));

		// A new date on 5.5.2 makes it CHANGED, and the changed list holds just that object with
		// its new date.
		TestDB.exec( "update OBJECTS set PBACQDATE='20240202' where SOPIUID='5.5.2'" );
		assertEquals( ChangedFlag.CHANGED.getIntValue(), FingerPrint.getChangedState( STUDY ));
		FingerPrint stored = FingerPrint.getStoredFingerprint( STUDY );
		assertEquals( "[<5.5.2,1.2.840.10008.5.1.4.1.1.7,1,20240202,111111>]",
				FingerPrint.getCurrentFingerprint( STUDY ).getChangedList( stored ).toString() );

		TestDB.exec( "update OBJECTS set PBACQDATE='20240101' where SOPIUID='5.5.2'" );
		// The date is put back and a new object 5.5.3 is added, so the only difference is an added
		// entry, EXTENDED; its null date and time show up as empty fields.
		TestDB.exec( "insert into OBJECTS values (?, '5.5.3', '1.2.3', 0, 0, NULL, NULL)", STUDY );
		assertEquals( ChangedFlag.EXTENDED.getIntValue(), FingerPrint.getChangedState( STUDY ));
		assertEquals( "[<5.5.3,1.2.3,0,,>]", FingerPrint.getCurrentFingerprint( STUDY ).getChangedList( stored ).toString() );
	}

	@Test
	public void readsTheStoredFingerprintFromAPbRObject() throws Exception
	{
		String fp = text( FingerPrint.getCurrentFingerprint( STUDY ));
		File data = new File( s_root, "DATA_REPOSITORY/" + STUDY );
		// Explicit VR PbR object with a (0008,1115) sequence and the fingerprint text as UT
		// element (F215,103A), which getStoredFingerprint is expected to read back unchanged.
		TestDicom.write( new File( data, "PbR.1" ), true, 0x0008, 0x1115, "SQ", null, 0xF215, 0x103A, "UT", fp.getBytes( "UTF-8" ));
		assertEquals( fp, text( FingerPrint.getStoredFingerprint( STUDY )));

		TestDB.exec( "update OBJECTS set PBACQTIME='000000' where SOPIUID='5.5.1'" );
		// A changed time counts as CHANGED against the stored fingerprint read from the PbR object
		// as well.
		assertEquals( ChangedFlag.CHANGED.getIntValue(), FingerPrint.getChangedState( STUDY ));
	}

	@Test( expected = FileNotFoundException.class )
	public void failsForAStudyNotInTheDataRepository() throws Exception
	{
		// Study 7.7 has no folder in the data repository.
		FingerPrint.getChangedState( "7.7" );
	}

	@Test
	public void etagCountsImagesAndTheWatchedClasses() throws Exception
	{
		String etag = FingerPrint.getCurrentFingerprint( STUDY ).toETag();
		// A new object of class 1.2.99 leaves the ETag as it was while that class is not watched.
		assertTrue( etag.startsWith( "1." ));
		TestDB.exec( "insert into OBJECTS values (?, '5.5.3', '1.2.99', 0, 0, '20240101', '')", STUDY );
		assertEquals( etag, FingerPrint.getCurrentFingerprint( STUDY ).toETag() );

		// Once 1.2.99 is watched the same rows give a different ETag, and so does a changed date
		// afterwards.
		Files.write( new File( s_root, "CONF/viewerNotifySOPClasses.prp" ).toPath(), "WatchedSopClasses='1.2.99','1.2.98'\n".getBytes() );
		String watched = FingerPrint.getCurrentFingerprint( STUDY ).toETag();
		assertNotEquals( etag, watched );

		TestDB.exec( "update OBJECTS set PBACQDATE='20240303' where SOPIUID='5.5.1'" );
		assertNotEquals( watched, FingerPrint.getCurrentFingerprint( STUDY ).toETag() );
	}

	@Test
	public void readsBackWhatItWrote() throws Exception
	{
		FingerPrint fp = FingerPrint.getCurrentFingerprint( STUDY );
		// readFrom must skip text in front of the fingerprint; the copy writes the same text and
		// shows no change against its source.
		FingerPrint back = FingerPrint.readFrom( new StringReader( "text before\n" + text( fp )));
		assertEquals( text( fp ), text( back ));
		assertEquals( 0, back.getChangedList( fp ).size() );
	}

	private static FingerPrint list( String... entries )
	{
		FingerPrint fp = new FingerPrint();
		// The first character of each entry is its SOP UID; a second character, as in C', gives
		// date 20240202 in place of 20240101 and so marks a changed entry.
		for( String e : entries )
			fp.add( e.substring( 0, 1 ), "1.2.3", true, e.length() > 1 ? "20240202" : "20240101", "101010" );
		return( fp );
	}

	@Test
	public void newEntryAfterAPassedOverStoredOneIsFound()
	{
		// Current A,C against stored A,B: C is new, EXTENDED with one listed entry; the stored B
		// being absent from the current list is not a change.
		assertEquals( ChangedFlag.EXTENDED, list( "A", "C" ).isChanged( list( "A", "B" )));
		assertEquals( 1, list( "A", "C" ).getChangedList( list( "A", "B" )).size() );
		assertEquals( ChangedFlag.UNCHANGED, list( "A" ).isChanged( list( "A", "B" )));
	}

	@Test
	public void changedOutranksExtended()
	{
		// B is new and C' changed; CHANGED wins over EXTENDED, whether or not the entries before
		// it match.
		assertEquals( ChangedFlag.CHANGED, list( "A", "B", "C'" ).isChanged( list( "A", "C" )));
		assertEquals( ChangedFlag.CHANGED, list( "A'", "B" ).isChanged( list( "A" )));
	}

	@Test
	public void changeTimeSetsTheTime()
	{
		FingerPrint fp = list( "A" );
		// changeTime(0) sets entry 0's time to 010101 and keeps its date.
		fp.changeTime( 0 );
		assertEquals( "010101", fp.get( 0 ).m_time );
		assertEquals( "20240101", fp.get( 0 ).m_date );
	}
}
