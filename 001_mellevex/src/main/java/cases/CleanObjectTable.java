/*
 * Removes object-table rows and owner file-name references for studies, but only on a server whose
 * own device has no object table. The study table is handled in chunks of CHUNK rows, ordered by
 * THEDATE then STYIUID. runCommand takes a resume point (date, study) from the -d and -s options
 * and selects the next chunk after it. It cleans each study through cleanStudy and, if the chunk
 * had rows, schedules a child task of this same class carrying the last date and study seen. The
 * chain of tasks ends with the first empty chunk, and main starts it with no options.
 */
package cases;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class CleanObjectTable extends IMScript
{
	/**
	 * Number of studies each run queries and cleans before it hands off to a follow-up task.
	 */
	static final int CHUNK = 50;
	
	/**
	 * Puts -d into "date" and -s into "study". An unknown option, a GetOpt error or any thrown
	 * exception gives false. A null array is accepted with nothing set, which runCommand treats as
	 * starting at the beginning of the table.
	 */
	protected boolean parseArguments( String[] args, Properties opt )
	{
		if( null == args) return true;
		GetOpt	go;
		boolean		rc 		= true;
		String		option;
		
		try {
			go				= new GetOpt( args, "d:s:" );
			while( null != (option = go.getNextOption()) ) {
				if( "d".equals( option ))
					opt.setProperty("date", go.getArgument());
				else if ( "s".equals(option))
					opt.setProperty("study", go.getArgument());   
				else rc = false;
			}
			if( 0 != go.getError() )
				rc			= false;
		}
		catch( Throwable t ) {
			rc			= false;
		}
		return( rc );
	}
	
	/**
	 * Studies whose stored ProcessMode is not exactly "Database", or that have no owner device,
	 * are logged and skipped without error. References are removed before object-table rows, so if
	 * the reference batch fails and throws, that study's rows stay.
	 */
	void cleanStudy(Syslog syslog, String studyUid) throws IMException, SQLException 
	{
		syslog.syslog( 6, "Cleaning " + studyUid);

		StoreState state = new StoreState(studyUid);
		state.load();
		String mode = state.getAttribute("ProcessMode");
		if ( !"Database".equals(mode)) {
			syslog.syslog(6, "ProcessMode is '" + mode + "' for study " + studyUid + "; skipping");
			return;
		}

		String ownerId = state.getOwnerDevice();
		if ( ownerId == null) {
			syslog.syslog(3, "No study owner set for study " + studyUid + "; skipping");
			return;
		}
		final String REFCAT = "STUDYDIR";
		ReferenceCounter referrer = new ReferenceCounter(REFCAT, studyUid);
		referrer.load();
		Vector refs = new Vector(100);
		for ( Enumeration en = referrer.referrers(); en.hasMoreElements();) {
			String token = (String)en.nextElement();
			// Only tokens starting with the owner id plus "_FNAME_" are collected; owner "DEV1"
			// matches "DEV1_FNAME_x" but not "DEV2_FNAME_x".
			if ( token.startsWith(ownerId + "_FNAME_")) {
				refs.add(token);
			}
		}
		if ( !refs.isEmpty()) {
			int refcount = refs.size();
			// All collected references go in one batch call. A false result becomes an
			// IMException, which runCommand catches, stopping the rest of the chunk.
			if ( !ReferenceCounter.batch(REFCAT, studyUid, null, null, refs, null, 2)) {
				syslog.syslog( 3, "No study owner set for study " + studyUid + "; skipping");
				throw new IMException("Some references could not be removed " + refs.toString());
			} else 
				syslog.syslog(6, "" + refcount + " references were deleted for study " + studyUid); 		
		}

		String objectTableName = IMEnvBase.getEnv("OBJECTTBL");

		try (PreparedStatement	stmt = IMEnv.getDB().prepareStatement("delete from " + objectTableName + " where STYIUID='" + studyUid + "'")) {
			int cnt = stmt.executeUpdate();
			syslog.syslog(6, "" + cnt + " object table entries were deleted for study " + studyUid);
		}
		
	}
	
	protected int runCommand(Properties opt, int argc, IMScriptContext ctx)
	{
		Syslog syslog = new Syslog("CleanObjectTable", 0, IMEnvBase.getEnv("LOG_FACILITY"));
		// An IMException while reading this device's configuration ends the run with status 1. A
		// device that has an object table ends it with 0 and does no cleanup.
		try {
			// Cleanup is only performed on objectless servers.
			if ( !DotcomConfig.selfDevice().isNoObjectTable()) {
				syslog.syslog(3, "CleanObjectTable() is called on a non-objectless server. Exiting without any cleanup");
				return 0;
			}
		} catch (IMException ex) {
			syslog.syslog(3, "Exception: " + ex.getMessage() + " [" + ex.toString() + "]");
			return 1;
		}
		String lastDate  = opt.getProperty("date");
		String lastStudy = opt.getProperty("study");

		// clean a bunch and start next one
		boolean empty = ((lastDate == null) && (lastStudy == null));
		syslog.syslog(6, "BEGIN cleaning object table " + empty + " / " + lastDate + " / " + lastStudy);

		StringBuilder query = new StringBuilder( 512 );
		query.append("select STYIUID, THEDATE from ").append(IMEnvBase.getEnv("STUDYTBL"));
		// Keyset paging uses the same order as the ORDER BY below: after resume point (D, 'A') the
		// query keeps (D, 'B') and any later date, but never (D, 'A') itself.
		if ( !empty) {
			query.append(" where (THEDATE>'").append(Helper.sqlEncode(lastDate)).append("' OR (THEDATE='")
					.append(Helper.sqlEncode(lastDate)).append("' AND STYIUID>'")
					.append(Helper.sqlEncode(lastStudy)).append("'))");
		}
		query.append(" order by THEDATE, STYIUID limit ").append(CHUNK);
		syslog.syslog(7, "Query: [" + query + "]");
		boolean anyResults 	  = false;
		String 	currentTag	  = null;
		try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(query.toString());
			ResultSet rs = stmt.executeQuery()) {
			for ( ; rs.next() ; ) {
				anyResults = true;
				currentTag = rs.getString("STYIUID");
				// Rows with a null STYIUID are skipped and do not move the resume point.
				if ( currentTag != null) {
					cleanStudy(syslog, currentTag);
					lastStudy = currentTag;
					lastDate  = rs.getString("THEDATE");
				}
			}
		} catch (Exception ex) {
			syslog.syslog(7, "An exception caught while cleaning " + currentTag + ": " + Helper.throwable2String(ex));
			// Any failure ends this chunk and schedules no follow-up task, so the chain stops
			// here.
			return 1;
		}
		// A chunk smaller than CHUNK still schedules another task; the chain ends only when a
		// query returns no rows at all.
		if ( anyResults) {
			syslog.syslog(6, "Start task for next chunk ('" + lastDate + "', '" + lastStudy + "')");
			// There are at least something and we should create the next job
			StringBuilder cmdLine = new StringBuilder( 256 );
			// The next task runs this class with -s and -d set to the last study and date, which
			// parseArguments reads back as the resume point.
			cmdLine.append(Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")))
			.append(".CleanObjectTable ").append("-s \"").append(lastStudy).append("\" -d \"")
			.append(lastDate).append("\"");
			IMScriptContext newctx = new IMScriptContext(new IMScriptContext.JobInfo("system", "Cleaning object table on objectless CWL server"));
			newctx.createChildTask("CLEAN_OBJECT_TABLE", cmdLine.toString(), "class");
		} else {
			syslog.syslog(6, "END cleaning object table");
		}
		return 0;
	}
	

	/**
	 * Starts the first task of the chain with no options, so it begins at the start of the study
	 * table.
	 */
	public static void main(String[] args)
	{
		Helper.INFOLOG("Start cleaning object table on objectless CWL server");
		StringBuilder cmdLine = new StringBuilder( 256 );
		cmdLine.append(Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"))).append(".CleanObjectTable");
		IMScriptContext newctx = new IMScriptContext(new IMScriptContext.JobInfo("system", "Cleaning object table on objectless CWL server"));
		newctx.createChildTask("CLEAN_OBJECT_TABLE", cmdLine.toString(), "class");
	}
	
}
