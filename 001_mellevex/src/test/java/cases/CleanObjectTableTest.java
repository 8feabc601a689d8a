/*
 * Runs CleanObjectTable.main on a freshly loaded schema and checks, by counting rows, which
 * OBJECTS and REFCOUNTS rows survive and what was written to standard error. setUp fills one
 * target and 120 studies whose process mode and owner decide the expected survivors. Each test
 * captures the log through TestDB.stderrOf before it counts rows.
 */
package cases;

import mellevex.TestDB;
import mellevex.imsession.IMEnv;
import mellevex.taskd.IMScriptContext;

import org.junit.Before;
import org.junit.Test;

import java.sql.ResultSet;

import static org.junit.Assert.*;

public class CleanObjectTableTest
{
	@Before
	public void setUp() throws Exception
	{
		TestDB.loadSchema();
		// The single target is LOCAL with NOOBJECTTABLE=1; stopsOnAServerWithObjects sets it to 0.
		TestDB.exec( "insert into TARGETS (ID, HOST, PROTOCOL, NOOBJECTTABLE) values ('LOCAL', '127.0.0.1', 'H', 1)" );
		// 120 studies in three chunks; 60 of them share one date, so a chunk ends inside it
		for( int i = 0; i < 120; i++ ) {
			String study = "1.2." + ( 100 + i );
			TestDB.exec( "insert into STUDIES (STYIUID, THEDATE) values (?, ?)", study, i < 60 ? "20240101" : "2024020" + ( i % 9 ));
			TestDB.exec( "insert into OBJECTS (STYIUID, SOPIUID) values (?, ?)", study, study + ".1" );
			// The studies with i % 4 == 0 (i = 0, 4, ..., 116) are Archive, which makes 30 of
			// them.
			TestDB.exec( "insert into STUDYSTATE values (?, 'ProcessMode', ?)", study, i % 4 == 0 ? "Archive" : "Database" );
			// Only study 1.2.107 lacks an OwnerDevice; since 7 % 4 is 3 it is a Database study, so
			// it is the 31st survivor.
			if( i != 7 )
				TestDB.exec( "insert into STUDYSTATE values (?, 'OwnerDevice', 'DEV')", study );
			// Each study gets four referrers: two starting DEV_FNAME_ and two others
			// (OTHER_FNAME_1, DEV_OTHER), which the asserts below expect to be left alone.
			TestDB.exec( "insert into REFCOUNTS values ('STUDYDIR', ?, 'DEV_FNAME_1'), ('STUDYDIR', ?, 'DEV_FNAME_2'),"
					+ " ('STUDYDIR', ?, 'OTHER_FNAME_1'), ('STUDYDIR', ?, 'DEV_OTHER')", study, study, study, study );
		}
	}

	private int count( String sql ) throws Exception
	{
		ResultSet rs = IMEnv.getDB().prepareStatement( sql ).executeQuery();
		rs.next();
		return( rs.getInt( 1 ));
	}

	@Test
	public void cleansEveryChunkOfAnObjectlessServer() throws Exception
	{
		String log = TestDB.stderrOf( new Runnable() {
			public void run() { CleanObjectTable.main( new String[ 0 ] ); }
		} );
		// 30 Archive studies and study 7 without owner keep their rows
		assertEquals( 31, count( "select count(*) from OBJECTS" ));
		// Study 1.2.107 keeps its row for lack of an owner, 1.2.101 (Database, owned) loses it,
		// and 1.2.100 (Archive) keeps it.
		assertEquals( 1, count( "select count(*) from OBJECTS where STYIUID='1.2.107'" ));
		assertEquals( 0, count( "select count(*) from OBJECTS where STYIUID='1.2.101'" ));
		assertEquals( 1, count( "select count(*) from OBJECTS where STYIUID='1.2.100'" ));
		// 31 surviving studies times two DEV_FNAME_ referrers gives 62; the 120 × 2 = 240 other
		// referrers all remain.
		assertEquals( 31 * 2, count( "select count(*) from REFCOUNTS where REFERRER like 'DEV\\_FNAME\\_%'" ));
		assertEquals( 240, count( "select count(*) from REFCOUNTS where REFERRER not like 'DEV\\_FNAME\\_%'" ));
		assertTrue( log.contains( "BEGIN cleaning object table" ));
		// The number of split pieces minus one is the number of occurrences, which is correct here
		// because the END line follows the last marker.
		assertEquals( 3, log.split( "Start task for next chunk" ).length - 1 );
		assertTrue( log.contains( "ProcessMode is 'Archive' for study 1.2.100; skipping" ));
		assertTrue( log.contains( "No study owner set for study 1.2.107; skipping" ));
		assertTrue( log.contains( "END cleaning object table" ));
	}

	@Test
	public void stopsOnAServerWithObjects() throws Exception
	{
		// With objects kept on the target, the test expects no row removed and no BEGIN line.
		TestDB.exec( "update TARGETS set NOOBJECTTABLE=0" );
		String log = TestDB.stderrOf( new Runnable() {
			public void run() { CleanObjectTable.main( new String[ 0 ] ); }
		} );
		assertEquals( 120, count( "select count(*) from OBJECTS" ));
		assertTrue( log.contains( "non-objectless server" ));
		assertFalse( log.contains( "BEGIN" ));
	}

	@Test
	public void refusesATaskWithAnUnknownOption() throws Exception
	{
		String log = TestDB.stderrOf( new Runnable() {
			public void run() {
				// The unknown option -x should stop the child task before anything is cleaned.
				new IMScriptContext( new IMScriptContext.JobInfo( "system", "test" ))
						.createChildTask( "CLEAN_OBJECT_TABLE", "cases.CleanObjectTable -x \"1\"", "class" );
			}
		} );
		assertEquals( 120, count( "select count(*) from OBJECTS" ));
		assertTrue( log.contains( "not run, its arguments do not parse" ));
	}
}
