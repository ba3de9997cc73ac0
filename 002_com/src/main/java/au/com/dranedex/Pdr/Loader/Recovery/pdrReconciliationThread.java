/*
 * Runs a background loop that, once a cycle is requested and due, reconciles the transaction
 * manifest log against the report audit table and then requests missing reports in an archive
 * request file. run polls itsReadyToRun, and checkReconciliationProcessInterval uses a PDR_CONFIG
 * timestamp and a scheduler lock task to decide whether this instance runs the cycle.
 * doReconciliation then calls doReRequestsFromAuditLog, doManifestReconciliation and
 * doArchiveRequest in that order on one shared connection, holding the MANIFEST lock task for the
 * first two. On success the turn passes to the manifest thread, so the two threads alternate.
 * addReRequestsFromAuditLog and retryAbandonedReports are public entry points that only flag rows,
 * which later cycles act on.
 */
package au.com.dranedex.Pdr.Loader.Recovery;

import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrReportTypeConfig;
import au.com.dranedex.Pdr.Loader.pdrLoader;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitorCheckInt;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the reconciliation functionality of the PDR Recovery Manager.
 * It runs the reconciliation process, which walks through the transaction manifest log looking for reports
 * that need to be requested from AEMO or that have been successfully loaded to the data warehouse and
 * no longer need remain in the transaction manifest log.
 * It provides a thread status report.
 */
public class pdrReconciliationThread implements Runnable, threadMonitorCheckInt {

    private static Logger logger = LoggerFactory.getLogger(pdrReconciliationThread.class);
    /**
     * LockManager task name taken by doReconciliation; when addTask refuses it, the cycle is
     * skipped with a message saying manifest load or a timeout check is in progress.
     */
    public static final String MANIFEST = "MANIFEST";
    /**
     * Keeps run looping; volatile so a stop call made from another thread is seen by the loop.
     */
    private volatile boolean itsIsReady = false;
    /**
     * Upper bound on manifest rows selected for one archive request file (default 100).
     */
    private int itsMaximumFilesPerArchiveRequest;
    /**
     * REQUEST_LIMIT written into manifest rows that have none (default 5).
     */
    private int itsArchiveRequestAutoMaxRequests;
    /**
     * Ceiling used by retryAbandonedReports: a row is reset only while its REQUEST_LIMIT is below
     * this value (default 10).
     */
    private int itsArchiveRequestAEMOMaxRequests;
    private int itsProcessIntervalSecs;
	/**
	 * When false, doManifestReconciliation skips copying identifiers from the manifest log into
	 * PDR_REPORT_AUDIT.
	 */
	private boolean itsAuditTableIdentifierUpdate;
	/**
	 * Set by setReadyToRun; run clears it after a cycle succeeds or is found not due, and while it
	 * is false the loop only sleeps 5 seconds at a time.
	 */
	private volatile boolean itsReadyToRun = false;
	/**
	 * Written only by doArchiveRequest when a request file is produced; while null the status
	 * report leaves out the last request line.
	 */
	private Date itsLastArchiveRequestTime;
	/**
	 * Starts as construction time, so with a blank PDR_CONFIG entry the first cycle is not due
	 * until a full interval has passed; later overwritten from PDR_CONFIG or when this instance
	 * runs.
	 */
	private volatile Date itsLastReconciliationRunDate = new Date();
	/**
	 * Last PDR_CONFIG run date already logged as skipped, so the skip message appears once per new
	 * date rather than on every poll.
	 */
	private Date itsLastReportedReconciliationRunDate;

	/**
	 * Reads all settings once; a non-numeric value makes Integer.parseInt throw, so construction
	 * fails and itsIsReady is never set.
	 */
	public pdrReconciliationThread() throws Exception {

        Util_Logger.info( logger, "Starting PDR reconciliation thread" );

        // read config
        Properties properties = Util.getPropertiesObject( pdrLoader.PROPERTIES_FILE );
        itsMaximumFilesPerArchiveRequest = Integer.parseInt(Util.getProperty( properties, "maximum_files_per_archive_request", "100"));
        itsArchiveRequestAutoMaxRequests = Integer.parseInt(Util.getProperty( properties, "file_load_archive_max_requests", "5"));
        itsArchiveRequestAEMOMaxRequests = Integer.parseInt(Util.getProperty( properties, "file_load_archive_max_aemo_requests", "10"));
        // The property is in minutes; the default 10 becomes 600 seconds.
        itsProcessIntervalSecs = Integer.parseInt(Util.getProperty( properties, "file_load_automated_recovery_interval", "10")) * 60;
		// Any value other than true, ignoring case, turns the audit identifier update off.
		itsAuditTableIdentifierUpdate = Util.getProperty( properties, "audit_table_identifier_update", "true" ).equalsIgnoreCase("true");

        itsIsReady = true;
    }

    public boolean getIsReady() {
        return( itsIsReady );
    }

    /**
     * Ends the loop only when run next checks itsIsReady, which happens after the current cycle
     * and sleep finish.
     */
    public void stop() {
        itsIsReady = false;
    }

    public boolean getReadyToRun() {
        return( itsReadyToRun );
    }

    /**
     * Requests one cycle; run clears the flag again after a success or a not-due check.
     */
    public void setReadyToRun() {
        itsReadyToRun = true;
    }

    public int getProcessinterval() {
        return( itsProcessIntervalSecs );
    }

    public Date getLastReconciliationRunDate() {
        return( itsLastReconciliationRunDate );
    }

    public int getArchiveRequestAEMOMaxRequests() {
		return( itsArchiveRequestAEMOMaxRequests );
	}

	public boolean getCheckIsAvailable() {
		return( true );
	}
	
	public Date getCheckTimestamp() {
		return( getLastReconciliationRunDate() );
	}

	/**
	 * Twice the interval, e.g. 1200 seconds for the default 600-second interval, so the reported
	 * cycle allows one interval of slack.
	 */
	public int getCheckBusinessCycleSeconds() {
		return( (itsProcessIntervalSecs * 2) );
	}

	public String getCheckDescription() {
		return( "reconciliation" );
	}
	
	public boolean getCheckIsFatal() {
		return( false );
	}

	public void resetThread() {
		// not implemented;
	}

	/**
	 * Builds a Reconciliation item from the last run date, then appends each item of the manifest
	 * thread's own report when that thread exists, then the last archive request time if one was
	 * made.
	 */
	public threadMonitorStatusItem getStatusReport() {

		// manifest thread status
		pdrManifestThread manifestThread = pdrRecoveryManager.getInstance().getManifestThread();
		threadMonitorStatusItem item = new threadMonitorStatusItem( "Reconciliation" );
		
		// add reconciliation information
		item.addItem( "Last checked", Util.dateToStr( getLastReconciliationRunDate(), "dd/MM/yyyy HH:mm:ss" ) );

		// loop through manifest status report
		if ( manifestThread != null ) {
			
			List<threadMonitorStatusItem> statusList = manifestThread.getStatusReport().getStatusList();
			for ( threadMonitorStatusItem statusListItem : statusList ) {
				
				item.addItem( statusListItem );

			}
			
		}
		
		// last archive requests
		if ( itsLastArchiveRequestTime != null ) {
			item.addItem( "Last request", Util.dateToStr( itsLastArchiveRequestTime, "dd/MM/yyyy HH:mm:ss" ));
		}

		return( item );
		
	}		

	/**
	 * Writes the archive request file for the rows in resultSet and marks each row REQUESTED. The
	 * result set must already be on its first row, which is why the body uses do-while rather than
	 * while. The returned string is stored as FILENAME in the request log by doArchiveRequest.
	 */
	private String generateRequestFile( final long requestId, Date currentDate, final ResultSet resultSet, final Connection connection  ) throws ApplicationException {

    	// Only generateRequestFileBody is overridden; the rest of file generation comes from
    	// pdrDranedexRequest.
    	pdrDranedexRequest request = new pdrDranedexRequest( false ) {

			@Override
			public int generateRequestFileBody( PrintWriter pWriter, long requestId, Date currentDate ) throws ApplicationException {

				pWriter.println( "I,REQUEST,ARCHIVEREPORT,1,PDR_REQUEST_ID,INSTANCE,EVENT_QUEUE_ID,FILE_ID,CONFIDENTIALITY" );

				int size = 0;
				// A separate statement runs the updates because executing SQL on the statement
				// that owns resultSet would close the result set part way through the loop.
				Statement statement =  null;
				
				try {

					// create downstream statement
					statement = connection.createStatement();
					DbHandler dbHandler = DbManager.getDbHandler();
					
					do {
						
						String eventQueueId = resultSet.getString("EVENT_QUEUE_ID" );
						String fileId = resultSet.getString("FILE_ID" );
						String confidentiality = resultSet.getString("CONFIDENTIALITY" );

						// Each D line carries the same request id written to ARCHIVE_REQUEST_ID
						// below, so file lines and log rows can be matched; REQUEST_COUNT treats
						// null as 0, so a first request sets it to 1.
						pWriter.println( "D,REQUEST,ARCHIVEREPORT,1," + requestId + "," + getInstanceIdentifier() + "," + eventQueueId + "," + fileId + "," + confidentiality );

						// update status to REQUESTED
						statement.executeUpdate( "update " + dbHandler.getTableReference( pdrConfigManager.getInstance().getDefaultManagementSchema(), "PDR_MANIFEST_LOG" ) + 
								" set STATUS = 'REQUESTED' " +
								",STATUS_DATE = " + dbHandler.getCurrentDateTime() +
								" ,ARCHIVE_REQUEST_ID = " + requestId + 
								" ,ERROR_MESSAGE = NULL" +
								" ,REQUEST_COUNT = " + dbHandler.ifNull( "REQUEST_COUNT", "0" ) + " + 1" +
								" where EVENT_QUEUE_ID = " + eventQueueId + " and FILE_ID = '" + fileId + "' and CONFIDENTIALITY = '" + confidentiality + "'" );
						           
						size++;

					} while ( resultSet.next() );
					
					statement.close();
					
				} catch ( Exception excep ) {
					
					// statement is still null if createStatement failed, and the nested catch
					// absorbs the resulting error.
					try { statement.close(); } catch( Exception excep2 ) {}
					// The error is logged here, and the method still returns size + 1 for the rows
					// written so far.
					Util_Logger.error( pdrReconciliationThread.logger, "Error writing request file: " + excep.getMessage(), excep );
					
				}
				
				// The count includes the single "I" header line, so a batch of 3 data rows returns
				// 4. If an exception occurs part way through, it is passed on so the caller can
				// roll back the rows already updated.
				return( size + 1 );
				
			}
    		
    	};
    	
    	return( request.generateRequestFile( requestId, currentDate, "ARCHIVE_REPORTS" ) );
		
	}

	// Request re-load of reports from the audit log for the given report type and data model table, and for a given date range
	// This is implemented by setting FILE_PROCESS_STATUS = 'RE-REQUEST' in PDR_REPORT_AUDIT for the relevant reports
	// and the recovery manager then does the actual re-requests from AEMO
	public int addReRequestsFromAuditLog( Date startDate, Date endDate, String reportType, String destinationTable ) {
		
		// Returns the number of audit rows flagged, or 0 when anything fails, since errors are
		// logged and not thrown.
		int result = 0;
		Connection connection = null;
    	Statement statement = null;
    	ResultSet resultSet = null;
    	
    	try {
    		
    		// escape quotes in values embedded in SQL literals
    		reportType = reportType == null ? null : reportType.replace( "'", "''" );
    		// Doubling single quotes keeps a value such as O'X inside its SQL literal; a blank
    		// value drops its filter entirely.
    		destinationTable = destinationTable == null ? null : destinationTable.replace( "'", "''" );

    		// connect to database
			DbHandler dbHandler = DbManager.getDbHandler();
    		String itsManagementSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();
			String auditFileTable = dbHandler.getTableReference( itsManagementSchema, "PDR_REPORT_AUDIT" );
			String auditSummaryTable = dbHandler.getTableReference( itsManagementSchema, "PDR_REPORT_AUDIT_SUMMARY" );
			// Stays empty when no confidentiality values match, in which case the update below is
			// not limited by confidentiality.
			String confidentialityFilter="";
			
			connection = DbManager.getDbConnection();
			statement = connection.createStatement();
			
			// Collects the confidentiality values present for the selected report type and table,
			// so the update only touches rows carrying one of those values.
			String confidentialityQuery =
				    "SELECT DISTINCT " +
				    "CONFIDENTIALITY " +
				    " FROM " + auditFileTable + " RA, " +
				    auditSummaryTable + " RAS " +
				    " WHERE RA.REPORT_TYPE=RAS.REPORT_TYPE " +  " AND RA.PDR_REPORT_ID=RAS.PDR_REPORT_ID "+
					(Util.isBlank( reportType ) ? "" : " AND RA.REPORT_TYPE = '" + reportType + "'")+
					(Util.isBlank( destinationTable ) ? "" : " AND RAS.DESTINATION_TABLE = '" + destinationTable + "'");

			Util_Logger.debug( logger,  confidentialityQuery );
			resultSet = statement.executeQuery( confidentialityQuery );
			while( resultSet.next() )
			{				
				// For values X and Y the loop builds " and CONFIDENTIALITY in ( 'X','Y'," and the
				// trim below swaps the final comma for ")".
				if( confidentialityFilter.length() == 0 ) {
					confidentialityFilter = " and CONFIDENTIALITY in ( ";
				}
				confidentialityFilter = confidentialityFilter + "'" + resultSet.getString(1) + "',";
    			Util_Logger.debug( logger, "in WHILE "+confidentialityFilter );
			}
			if( confidentialityFilter.length() != 0) {
				confidentialityFilter = confidentialityFilter.substring( 0, confidentialityFilter.length() - 1) + ")";
			}
    		Util_Logger.debug( logger, "Final-  "+confidentialityFilter );
    		resultSet.close();

			// mark rows in PDR_REPORT_AUDIT as FILE_PROCESS_STATUS = RE-REQUEST
			String updateString = "update " + auditFileTable + 
			" set FILE_PROCESS_STATUS = 'RE-REQUEST' where FILE_GENERATE_TIME between " + dbHandler.getSqlDate( startDate ) + " and " + dbHandler.getSqlDate( endDate ) +
			(Util.isBlank( reportType ) ? "" : " and REPORT_TYPE = '" + reportType + "'") +
			(Util.isBlank( destinationTable ) ? "" : " and REPORT_TYPE in ( select REPORT_TYPE from " + auditSummaryTable + " where DESTINATION_TABLE = '" + destinationTable + "')") +
			confidentialityFilter ;

			// BETWEEN includes both endpoints; the table filter matches any report type that the
			// summary table maps to that data model table.
			Util_Logger.debug( logger, updateString );
			result = statement.executeUpdate( updateString );

			Util_Logger.info( logger, "Created " + result + " report re-requests for" +
					(Util.isBlank( reportType ) ? "" : " Report Type [" + reportType + "]") +
					(Util.isBlank( destinationTable ) ? "" : " Data model table [" + destinationTable + "]") +
					" from reports generated between " + Util.dateToStr( startDate, "dd/MM/yyyy HH:mm:ss" ) +
					" and " + Util.dateToStr( endDate, "dd/MM/yyyy HH:mm:ss" ) );

			statement.close();
			// Only the flag is set here; manifest entries are created by doReRequestsFromAuditLog
			// in a later reconciliation cycle.
			connection.commit();

    	} catch ( Exception excep ) {

			Util_Logger.errorNoRaise( logger, "Error determining re-request reports from PDR_REPORT_AUDIT: " + excep.getMessage(), excep );

		} finally {
    		
    		// Releases whatever was opened, on the error path as well as after success.
    		DbManager.freeDbConnection( connection, statement, resultSet );

    	}
    		
    	return( result );
	
	}

	// re-load of reports from the audit log that are marked as RE-REQUEST in PDR_REPORT_AUDIT
	// This is implemented by adding rows to PDR_MANIFEST_LOG as MISSING entries and marking the
	// PDR_REPORT_AUDIT entry as RE-REQUESTED so that it's not requested more than once
	private void doReRequestsFromAuditLog(Connection connection) {
		
    	// Uses the caller's connection but commits its own work, so the re-requests stay even if
    	// later steps of the same cycle roll back.
    	Statement statement = null;
    	
    	try {
    		
    		// connect to database
			DbHandler dbHandler = DbManager.getDbHandler();
    		String itsManagementSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();
			String auditFileTable = dbHandler.getTableReference( itsManagementSchema, "PDR_REPORT_AUDIT" );
			String manifestLogTable = dbHandler.getTableReference( itsManagementSchema, "PDR_MANIFEST_LOG" );
			String configTable = dbHandler.getTableReference( itsManagementSchema, "PDR_REPORT_TYPE_CONFIG" );

			statement = connection.createStatement();
			
			// insert into manifest list, with checks for any duplicates; a file loaded without an
			// event queue id (no manifest knows it) cannot be requested and stays RE-REQUEST
			int result = statement.executeUpdate( "insert into " + manifestLogTable +
					" ( EVENT_QUEUE_ID, FILE_ID, CONFIDENTIALITY, REPORT_TYPE ,MARKET, FILENAME, STATUS, STATUS_DATE )" +
					" SELECT" +
					" distinct t.EVENT_QUEUE_ID, t.FILE_ID, t.CONFIDENTIALITY ,t.REPORT_TYPE,t2.MARKET,t.FILENAME ,'MISSING',"+dbHandler.getCurrentDateTime()+
					" from " + auditFileTable + " t , " + configTable + " t2 " +
					" where " +
					"t.FILE_PROCESS_STATUS = 'RE-REQUEST' and t.EVENT_QUEUE_ID is not null and " +
					"t.REPORT_TYPE = t2.REPORT_TYPE and " +
					"not exists ( select 1 from " + manifestLogTable + " t2 " +
					" where t.EVENT_QUEUE_ID = t2.EVENT_QUEUE_ID and t.FILE_ID = t2.FILE_ID and t.CONFIDENTIALITY = t2.CONFIDENTIALITY)"
			);
			
			Util_Logger.info( logger, "Inserted " + result + " rows into PDR_MANIFEST_LOG associated with report re-request" );

			// update audit file to mark those reports as re-requested
			result = statement.executeUpdate( "update " + auditFileTable +
					" set FILE_PROCESS_STATUS = 'RE-REQUESTED' where FILE_PROCESS_STATUS = 'RE-REQUEST' and exists ( select 1 from " + manifestLogTable + " t2 " +
					" where PDR_REPORT_AUDIT.EVENT_QUEUE_ID = t2.EVENT_QUEUE_ID and PDR_REPORT_AUDIT.FILE_ID = t2.FILE_ID and PDR_REPORT_AUDIT.CONFIDENTIALITY = t2.CONFIDENTIALITY)" );
			Util_Logger.info( logger, "Generated " + result + " report re-requests from PDR_REPORT_AUDIT" );
			statement.close();
			connection.commit();
    		
    	} catch ( Exception excep ) {

    		// Rolling back undoes the insert when the following update fails, so the two steps
    		// take effect together or not at all.
    		try { connection.rollback(); } catch ( Exception excep2 ) {};
    		try { statement.close(); } catch ( Exception excep2 ) {};

    		Util_Logger.errorNoRaise( logger, "Error determining re-request reports from PDR_REPORT_AUDIT: " + excep.getMessage(), excep );

    	}
    		
		
	}

	// Increase the REQUEST_LIMIT and mark ABANDONED reports for retrying if they were abandoned
	// due to exceeding the REQUEST_LIMIT
	public int retryAbandonedReports(Date startDate, Date endDate, String fileID) {
		
		// Returns the number of ABANDONED manifest rows reset to MISSING with their REQUEST_LIMIT
		// raised by one, or 0 on any error.
		int result = 0;
		Connection connection = null;
    	Statement statement = null;
    	ResultSet resultSet = null;
    	
    	try {

    		// connect to database
			DbHandler dbHandler = DbManager.getDbHandler();
			String manifestLogTable = dbHandler.getTableReference( pdrConfigManager.getInstance().getDefaultManagementSchema(), "PDR_MANIFEST_LOG" );
    		List<String> wherelist = new ArrayList<>();
    		if (Util.isBlank( fileID ) == false) {
    			// The file id argument is split on commas and blank entries are dropped before the
    			// filter is built.
    			String[] columns = Util.getColumns(fileID, ',');
    			if (columns != null) {
    				List<String> filteredList = new ArrayList<>();
    				for (String column: columns) {
    					if (Util.isBlank( column ) == false) {
    						// escape quotes in values embedded in SQL literals
    						filteredList.add( column.replace( "'", "''" ) );
    					}
    				}
    				
    				// One id containing * becomes a LIKE pattern (ABC* gives FILE_ID like 'ABC%'),
    				// one plain id uses equality, and several ids form an IN list, e.g. F1,F2
    				// gives FILE_ID in ('F1','F2').
    				if (filteredList.size() == 1) {
    					String singleFileID = filteredList.get(0);
    					if (singleFileID.contains( "*" )) {
    						wherelist.add( "FILE_ID like '" + singleFileID.replace('*', '%') + "'");
    					} else {
    						wherelist.add( "FILE_ID = '" + singleFileID + "'" );
    					}
    				} else {
    					
    					String fileList = "";
						for (String filteredColumn: filteredList) {
    						if (fileList.length() > 0) {
    							fileList += ",";
    						}
    						fileList += "'" + filteredColumn + "'";
    					}
    					
    					wherelist.add( "FILE_ID in (" + fileList + ")" );
    				}
    				
    			}
    		}

    		// Both date bounds are exclusive and optional; a null bound leaves that side open.
    		if (startDate != null ) {
    			wherelist.add( "STATUS_DATE > " + dbHandler.getSqlDate( startDate ) );
    		}

    		if (endDate != null ) {
    			wherelist.add( "STATUS_DATE < " + dbHandler.getSqlDate( endDate ) );
    		}

			connection = DbManager.getDbConnection();
			statement = connection.createStatement();

			
    		// build update string
			String updateString = "update " + manifestLogTable + " set STATUS = 'MISSING' , STATUS_DATE = "+dbHandler.getCurrentDateTime()+" , REQUEST_LIMIT = REQUEST_LIMIT + 1 where STATUS = 'ABANDONED' and REQUEST_LIMIT < " + itsArchiveRequestAEMOMaxRequests;
			for (String where: wherelist) {

				updateString += " and " + where;
				
			}

			Util_Logger.debug( logger, updateString );
			result = statement.executeUpdate( updateString );
			Util_Logger.info( logger, "Increased REQUEST_LIMIT for " + result + " [" + fileID + "] ABANDONED reports with STATUS_DATE between " + Util.dateToStr( startDate, "dd/MM/yyyy HH:mm:ss" ) + " and " + Util.dateToStr( endDate, "dd/MM/yyyy HH:mm:ss" ) );
			statement.close();
			connection.commit();

    	} catch ( Exception excep ) {

			Util_Logger.errorNoRaise( logger, "Error increasing REQUEST_LIMIT in PDR_MANIFEST_LOG: " + excep.getMessage(), excep );

		} finally {

			DbManager.freeDbConnection( connection, statement, resultSet );

		}
    		
    	return( result );
    				
	}
	
	/**
	 * Returns the paused report types as a quoted comma list (types A and B give 'A','B') or null
	 * when none are paused; callers test for null before adding a NOT IN clause.
	 */
	private StringBuffer getPausedReportSql () {
		
    	List<pdrReportTypeConfig> typeConfig = pdrConfigManager.getInstance().getReportTypePaused();

		StringBuffer reportTypes = null;
		
    	for ( pdrReportTypeConfig entry : typeConfig ) {
    		
    		if ( reportTypes == null ) {
    			
    			reportTypes = new StringBuffer();
    			
    		} else {
    			
    			reportTypes.append( "," );
    			
    		}
    		
			reportTypes.append( "'" );
			reportTypes.append( entry.getReportType() );
			reportTypes.append( "'" );
    		
    	}
    	
		return reportTypes;
		
	}
	
	private void doManifestReconciliation(Connection connection) {
    	
    	// Runs its statements on the caller's connection without committing; doReconciliation
    	// commits after doArchiveRequest, which rolls back this connection if it fails. Errors
    	// here are logged and not thrown, so the archive request still runs after a failed step.
    	Statement statement = null;
    	
    	try {
    		
    		// connect to database
    		DbHandler dbHandler = DbManager.getDbHandler();
    		String itsManagementSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();
    		String auditFileTable = dbHandler.getTableReference( itsManagementSchema, "PDR_REPORT_AUDIT" );
			String manifestLogTable = dbHandler.getTableReference( itsManagementSchema, "PDR_MANIFEST_LOG" );
    		String requestLogTable = dbHandler.getTableReference( itsManagementSchema, "PDR_REQUEST_LOG" );
    		int result;    		
			// The first delete below, matching on the identifier triple, is not limited by paused
			// types, while the filename-based delete and the MISSING update are.
			StringBuffer reportTypes = getPausedReportSql();
    		
    		// create downstream statement
    		statement = connection.createStatement();
    				    		
    		// remove reports from the manifest log that have been successfully loaded to the audit table
    		// reconciliation based on EVENT_QUEUE_ID, FILE_ID, CONFIDENTIALITY
    		result = statement.executeUpdate( "delete from " + manifestLogTable + 
    				" where STATUS != 'MISSING' and exists ( select 1 from " + auditFileTable + " t2" +
    				" where (" + manifestLogTable + ".EVENT_QUEUE_ID = t2.EVENT_QUEUE_ID and " + manifestLogTable + ".FILE_ID = t2.FILE_ID and " + manifestLogTable + ".CONFIDENTIALITY = t2.CONFIDENTIALITY)" +
    				" and t2.FILE_PROCESS_STATUS = 'SUCCESS')");

    		if ( result > 0 ) {
    			
        		Util_Logger.info( logger, "Reconciled " + result + " reports in transaction manifest log" );
    			
    		}
    	
    		// populate identifier fields in the audit table
    		// reconciliation based on FILENAME
    		String updateString = "UPDATE " + auditFileTable +
    				" SET EVENT_QUEUE_ID = ( SELECT T.EVENT_QUEUE_ID FROM " + manifestLogTable + " T WHERE " + auditFileTable + ".FILENAME = T.FILENAME )" + 
    				" ,FILE_ID = ( SELECT T.FILE_ID FROM " + manifestLogTable + " T WHERE " + auditFileTable + ".FILENAME = T.FILENAME )" + 
    				" ,CONFIDENTIALITY = ( SELECT T.CONFIDENTIALITY FROM " + manifestLogTable + " T WHERE " + auditFileTable + ".FILENAME = T.FILENAME )" + 
    				" where exists ( select 1 from " + manifestLogTable + " T WHERE " + auditFileTable + ".FILENAME = T.FILENAME AND T.STATUS = 'RECONCILE' )";

			// Runs before the filename-based delete, so audit rows pick up identifiers from
			// RECONCILE manifest rows while those rows still exist.
			if ( itsAuditTableIdentifierUpdate ) {
    			
    			// update parameters from audit table 
	    		result = statement.executeUpdate( updateString );
			
				if ( result > 0 ) {
					
					Util_Logger.info( logger, "Updated " + result + " file request parameters in PDR_REPORT_AUDIT" );
					
				}
    			
    		}
 
    		// reconcile from audit table
    		// reconciliation based on FILENAME
    		String deleteQuery = "delete from " + manifestLogTable + 
    				" where STATUS != 'MISSING' and exists ( select 1 from " + auditFileTable + " t2" +
    				" where (" + manifestLogTable + ".FILENAME = t2.FILENAME and t2.FILE_PROCESS_RECORDS > 0)" +
    				" and t2.FILE_PROCESS_STATUS = 'SUCCESS')"; 

    		// report types that have paused requests are excluded from request reconciliation
    		if ( reportTypes != null ) {
    			
    			deleteQuery += " and REPORT_TYPE NOT IN (" + reportTypes.toString() + ")";
    			
    		}
    		
    		// Matching by FILENAME also needs at least one processed record, so a RECONCILE row
    		// matched only by a zero-record SUCCESS load is left in place and becomes MISSING in
    		// the next step.
    		result = statement.executeUpdate( deleteQuery );
    		if ( result > 0 ) {
    			
        		Util_Logger.info( logger, "Reconciled " + result + " files in transaction manifest log" );
    			
    		}
    	
			// MISSING reports
			String updateQuery = "update " + manifestLogTable + " set STATUS = 'MISSING' ,STATUS_DATE="+dbHandler.getCurrentDateTime()+" where STATUS = 'RECONCILE'";

    		// report types that have paused requests are excluded
    		if ( reportTypes != null ) {
    			
    			updateQuery += " and REPORT_TYPE NOT IN (" + reportTypes.toString() + ")";
    			
    		}

    		// Runs after both deletes, so only RECONCILE rows with no loaded report are flagged
    		// for request.
    		result = statement.executeUpdate( updateQuery );
    		if ( result > 0 ) {
    			
        		Util_Logger.info( logger, "Detected " + result + " missing reports in transaction manifest log" );
    			
    		}
    		
			// update REQUEST_LIMIT
			result = statement.executeUpdate( "update " + manifestLogTable + " set REQUEST_LIMIT = " + itsArchiveRequestAutoMaxRequests + " where REQUEST_LIMIT is NULL" );
    		// Every manifest row without a REQUEST_LIMIT, including those just marked MISSING,
    		// receives itsArchiveRequestAutoMaxRequests (5 by default).
    		if ( result > 0 ) {
    			
        		Util_Logger.info( logger, "Applied default REQUEST_LIMIT [" + itsArchiveRequestAutoMaxRequests + "] to " + result + " reports in transaction manifest log" );
    			
    		}
    		
    		// reconcile request log entries
    		result = statement.executeUpdate( "update " + requestLogTable + 
    				" set STATUS = 'SUCCESS' ,STATUS_DATE="+dbHandler.getCurrentDateTime()+" where STATUS = 'RECONCILE'" +
    				" and not exists ( select 1 from " + manifestLogTable + " t2" +
    				" where " + requestLogTable + ".PDR_REQUEST_ID = t2.MANIFEST_REQUEST_ID and t2.STATUS != 'ABANDONED')" );
    		
			// The request log update just above marks a RECONCILE entry SUCCESS once no manifest
			// row, apart from ABANDONED ones, still refers to it through MANIFEST_REQUEST_ID.
			statement.close();
    		
    	} catch ( Exception excep ) {
    		
    		try {

    			statement.close();
    			
    		} catch ( Exception excep2 ) {
    			
    			// don't care
    			
    		}
    			
    		Util_Logger.errorNoRaise( logger, "Error performing manifest reconciliation : " + excep.getMessage(), excep );
    		
    	}
    	
    }

	private void doArchiveRequest(Connection connection ) {
		
    	// Selects at most itsMaximumFilesPerArchiveRequest rows in MISSING, TIMEOUT or REJECTED,
    	// highest EVENT_QUEUE_ID first, writes them to one request file and logs the request.
    	// Unlike the other steps it rethrows after rolling back, so doReconciliation skips its
    	// commit and reports failure.
    	Statement statement = null;
    	ResultSet resultSet = null;
    		
    	DbHandler dbHandler = DbManager.getDbHandler();
    	String managementSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();
		String manifestLogTable = dbHandler.getTableReference( managementSchema, "PDR_MANIFEST_LOG" );
		String requestLogTable = dbHandler.getTableReference( managementSchema, "PDR_REQUEST_LOG" );
		StringBuffer reportTypes = getPausedReportSql();
    	
    	try {

			// archive request
    		statement = connection.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );

    		// add reports not already reconciled to the request input table
    		
    		// report types that are currently paused are excluded from the potential selection
    		String logTableQuery = "t.EVENT_QUEUE_ID,t.FILE_ID,t.CONFIDENTIALITY,t.STATUS,t.STATUS_DATE from " + manifestLogTable + " t where t.STATUS in ('MISSING','TIMEOUT','REJECTED')";
    		if ( reportTypes != null ) {
    			
    			logTableQuery += " and t.REPORT_TYPE NOT IN (" + reportTypes.toString() + ")";
    			
    		}
    				
			resultSet = statement.executeQuery( dbHandler.getSqlRowLimited(
					logTableQuery,
					"t.EVENT_QUEUE_ID desc,t.FILE_ID,t.CONFIDENTIALITY",
					itsMaximumFilesPerArchiveRequest ) );
		
    		// When no row qualifies, no file is written and no sequence value is taken.
    		if ( resultSet.next() ) {
    			
    			// get sequence
    			long requestId = dbHandler.getSequence( connection, managementSchema, "PDR_REQUEST_ID_SEQ" );
    			Date currentDate = new Date();
    			Util_Logger.info( logger, "Archive request ID " + requestId + " requesting missing transactions" );

				// The insert's SQL string is built before executeUpdate runs, so
				// generateRequestFile reads the whole result set through this statement before the
				// insert closes it.
				statement.executeUpdate( "insert into " + requestLogTable + " " +
						"(PDR_REQUEST_ID,FILENAME,REQUEST_TYPE,REQUEST_DATE,STATUS,STATUS_DATE) " +
						" values (" + requestId + ",'" + generateRequestFile( requestId, currentDate, resultSet, connection ) + "','ARCHIVE'," + dbHandler.getSqlDate( currentDate ) + ",'REQUESTED',"+dbHandler.getSqlDate( currentDate ) + ")" );
    			
				itsLastArchiveRequestTime = currentDate;
    			
    		}
    		
			resultSet.close();
			statement.close();
    		
    	} catch ( Exception excep ) {
    		
    		try {

    			statement.close();
    			
    		} catch ( Exception excep2 ) {
    			
    			// don't care
    			
    		}
    		
    		try {

    			resultSet.close();
    			
    		} catch ( Exception excep2 ) {
    			
    			// don't care
    			
    		}

    		// The rollback undoes the REQUESTED updates from generateRequestFile together with the
    		// uncommitted manifest reconciliation work on this connection.
    		try { connection.rollback(); } catch ( Exception excep2 ) {}
    		Util_Logger.errorNoRaise( logger, "Error performing archive request: " + excep.getMessage(), excep );
    		throw new RuntimeException( excep );
    		
    	}
				
	}

	private boolean checkReconciliationProcessInterval() {
		
    	// this is a "managed" check of the reconciliation interval, where a PDR_CONFIG table entry is used
    	// to coordinate the interval between running reconciliation - only the first pdrLoader instance to
    	// run through this process performs reconciliation
    	String configParamName = "RECONCILIATION";
    	String configDescription = "Reconciliation last run date";
    	// Set only when this instance writes and commits a new run time; a held lock, a recent run
    	// or any error leaves the method returning false.
    	String configParamValue = null;
    	String paramGroup = "STATUS";
    	boolean reconciliationRan = false;
    	boolean reconciliationDue = false;
    	boolean reconRequired = false;
    	boolean lockHeld = false;
    	String reconciliationLockName = "RECONCILIATION_SCHEDULER";
    	LockManager lockManager = LockManager.getInstance();
    	
    	// connection
    	Connection connection = null;
    	Statement statement = null;
    	ResultSet resultSet = null;
    	
    	try {
    				
    		DbHandler dbHandler = DbManager.getDbHandler();
    		connection = DbManager.getDbConnection();
    		String managementSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();
		
			// get existing time from PDR_CONFIG
			statement = connection.createStatement();
			resultSet = statement.executeQuery( "select PARAM_VALUE from " + dbHandler.getTableReference( managementSchema, "PDR_CONFIG" ) + " where PARAM_NAME = '" + configParamName + "'" );
			// If several rows match, the value read last is used.
			while( resultSet.next() ) {
				
				configParamValue = resultSet.getString( 1 );
				
			}
    			
			resultSet.close();
			statement.close();
    			
			// handle invalid existing timestamps
			boolean forceReconciliation = false;
			try {

				// A blank value keeps the in-memory date, which starts as construction time.
				if ( !Util.isBlank( configParamValue ) ) {

					itsLastReconciliationRunDate = Util.strToDate( configParamValue, "dd/MM/yyyy HH:mm:ss" );

				}
				
			} catch ( Exception excep ) {
				
				// this exception should cause the reconciliation to be forced in this loader instance as the date value stored in PDR_CONFIG is invalid.
            	Util_Logger.warning( logger, "Detected invalid value for " + configParamName + " in PDR_CONFIG, forcing reconciliation process to run in this loader instance" );
            	forceReconciliation = true;
				
			}
    			
			// The RECONCILIATION_SCHEDULER task guards this read-and-update check; when addTask
			// refuses, nothing is written and false is returned.
			lockHeld = lockManager.addTask(reconciliationLockName);
			if ( lockHeld ) {
		
				if ( !forceReconciliation ) {

					// determine if reconciliation should run based on last run date
					// do not run if been run recently
					Date safeTime = Util.dateOffset( new Date(), -itsProcessIntervalSecs, Calendar.SECOND );
					if (itsLastReconciliationRunDate.before( safeTime ) ) {
		    			
						reconciliationDue = true;
		    			
					} else if ( !Util.isBlank( configParamValue ) ) {

						// report the skipped reconciliation process every time the PDR_CONFIG entry has been refreshed with a new date
						if (itsLastReportedReconciliationRunDate == null) {
							reconRequired = true;
						} else if ( itsLastReportedReconciliationRunDate.before( itsLastReconciliationRunDate ) ) {
							
							reconRequired = true;
							
						}
						
						if ( reconRequired ) {

							// commencing - don't raise exception
							Util_Logger.info( logger, "Skipping reconciliation process as it was last run at " + configParamValue + " by another loader instance" );

							itsLastReportedReconciliationRunDate = itsLastReconciliationRunDate;
							
						}
	    			
					}

				}
			
				// Writes the new time by update, falling back to insert when no RECONCILIATION row
				// exists yet; after the commit, an instance reading PDR_CONFIG sees a recent run
				// and does not run the cycle.
				if ( reconciliationDue || forceReconciliation ) {
					
					// update reconciliation time in database
					itsLastReconciliationRunDate = new Date();
					String timeStr = Util.dateToStr( itsLastReconciliationRunDate, "dd/MM/yyyy HH:mm:ss" );
					statement = connection.createStatement();
					int count = statement.executeUpdate( "update " + dbHandler.getTableReference( managementSchema, "PDR_CONFIG" ) + " set PARAM_VALUE = '" + timeStr + "' where PARAM_NAME = '" + configParamName + "'" );
					if ( count == 0 ) {
				
						count = statement.executeUpdate( "insert into " + dbHandler.getTableReference( managementSchema, "PDR_CONFIG" ) + " (PARAM_NAME,DESCRIPTION,PARAM_GROUP,PARAM_VALUE) VALUES ('" + configParamName + "','" + configDescription + "','" + paramGroup + "','" + timeStr + "')" );
						
					}
					
					statement.close();
					connection.commit();
					reconciliationRan = true;
				
				}
		
			} else {
				
				Util_Logger.info( logger, "Skipping reconciliation scheduling check as lock is held by another loader instance" );
				
			}
    			
    	} catch ( Exception excep ) {
    		
    		// don't care
        	Util_Logger.warning( logger, "Error checking reconciliation process interval " + configParamName + " from PDR_CONFIG table: " + excep.getMessage(), excep );

    	} finally {
    			
    		// free resources
    		DbManager.freeDbConnection( connection, statement, resultSet );
    		// The lock task is released only when this call took it.
    		if ( lockHeld ) {
    			lockManager.deleteTask(reconciliationLockName);
    		}
    			
    	}

    	return( reconciliationRan );
    			
	}

    private boolean doReconciliation() {
    	
    	// True only when every step finished and the final commit succeeded; failures are logged,
    	// not thrown.
    	boolean result = false;
		LockManager lockManager = LockManager.getInstance();
    	
    	// check to see that overall manifest file load processing is inactive
    	if ( lockManager.addTask(MANIFEST) ) {
			
			Connection connection = null;
			// Tracks whether MANIFEST is still held, so the finally block releases it only when
			// the early release has not happened.
			boolean manifestHeld = true;
			
			try {

				connection = DbManager.getDbConnection();
				
	    		doReRequestsFromAuditLog( connection );
	    	    doManifestReconciliation ( connection );
	    	    // The MANIFEST task is released before the archive request so manifest loading can
	    	    // resume while the request file is written; the release in the finally block
	    	    // covers a failure before this point.
	    	    lockManager.deleteTask( MANIFEST );
	    	    manifestHeld = false;
	    	    doArchiveRequest( connection );
	    	    // Commits the manifest reconciliation and archive request work together;
	    	    // doReRequestsFromAuditLog has already committed its own changes.
	    	    connection.commit();

				DbManager.freeDbConnection( connection );
				result = true;
				
			} catch (Exception excep) {

				// we don't care
				DbManager.freeDbConnection( connection );
	    		Util_Logger.errorNoRaise( logger, "Error performing reconciliation function: " + excep.getMessage(), excep );
				
			} finally {
				
				if ( manifestHeld ) {
					lockManager.deleteTask( MANIFEST );
				}
				
			}
			
    	} else {

    		Util_Logger.warning( logger, "Skipping manifest reconciliation as manifest report load or timeout check is in progress" );
			
		}
		
    	return( result );
    	
    }

    public void run() {

        while ( itsIsReady ) {

        	// Default poll period while no cycle is requested or due.
        	int sleepSecs = 5;
        	
        	if ( itsReadyToRun ) {
        		
        		// perform reconciliation if it's time to do so
        		if ( checkReconciliationProcessInterval() ) {

        			Util_Logger.info( logger, "Commencing transaction reconciliation process" );
        			
        			if ( doReconciliation() ) {
        				
        				// notify completion
        				pdrRecoveryManager.getInstance().getManifestThread().setReadyToRun();
    					itsReadyToRun = false;
    					sleepSecs = itsProcessIntervalSecs;
        				
        			} else {
        				
        				// The flag stays set and the check runs again in 30 seconds; because the
        				// run time was already written to PDR_CONFIG, that check finds the run
        				// recent and clears the flag.
        				sleepSecs = 30; 
        				
        			}
        			
        		} else {
        			
        			// retry again later
        			itsReadyToRun = false;
        			
        		}
        		
        	}

            try {
            	
                Util_Logger.debug( logger, "Sleeping for " + sleepSecs + " seconds in reconciliation thread" );
                // An interrupt is swallowed, and the loop goes back to checking itsIsReady.
                Thread.sleep( sleepSecs * 1000 );
            
            } catch ( Exception excep ) {

                // nothing

            }

        }

    }
    	
}
