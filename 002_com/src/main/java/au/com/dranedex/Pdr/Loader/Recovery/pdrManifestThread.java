/*
 * Runs as a background loop that, once armed, sends one MANIFESTREPORT request covering every
 * market with a live data feed. setReadyToRun arms it with a start delay, and run polls until that
 * time passes, then calls generateManifestRequest and disarms. generateManifestRequest does
 * nothing while a manifest request is still open. Otherwise it takes each market's start point
 * from its latest completed manifest end time, writes the request file, and inserts the log and
 * per-market rows. itsReconciledPointInTime is shared by that method,
 * resetReconciliationPointInTime, getReconciledPointInTime and getStatusReport.
 */
package au.com.dranedex.Pdr.Loader.Recovery;

import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrManifestRequest;
import au.com.dranedex.Pdr.Loader.Config.pdrMarketConfig;
import au.com.dranedex.Pdr.Loader.Config.pdrRequestLog;
import au.com.dranedex.Pdr.Loader.pdrLoader;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrManifestThread implements Runnable {
	private static Logger logger = LoggerFactory.getLogger(pdrManifestThread.class);
	/**
	 * Both flags are volatile because stop and setReadyToRun are called from other threads while
	 * run reads them.
	 */
	private volatile boolean itsIsReady = false;
	private volatile boolean itsReadyToRun = false;
	private int itsProcessIntervalSecs;
	private int itsDataFeedTimeoutMins;
	private int itsProcessDelayFromReconciliationSecs;
	/**
	 * This only matters once itsReadyToRun is set, and setReadyToRun replaces it.
	 */
	private volatile Date itsTimeToRun;
	/**
	 * Keyed by market. Entries are filled only by generateManifestRequest when a market has a
	 * stored end time, and by resetReconciliationPointInTime.
	 */
	private Map<String,Date> itsReconciledPointInTime = new HashMap<String,Date>();

	public pdrManifestThread() throws Exception {
		Util_Logger.info(logger,"Starting PDR manifest thread");

        Properties prop = Util.getPropertiesObject(pdrLoader.PROPERTIES_FILE);
        // The property is in minutes, so the default of 10 gives 600 seconds.
        itsProcessIntervalSecs = Integer.parseInt(Util.getProperty(prop, "file_load_automated_recovery_interval", "10")) * 60;
		itsDataFeedTimeoutMins = Integer.parseInt(Util.getProperty(prop, "file_load_data_feed_timeout", "120"));
		itsProcessDelayFromReconciliationSecs = Integer.parseInt(Util.getProperty(prop, "file_load_manifest_start_delay", "65"));
		itsTimeToRun = new Date();
		itsIsReady = true;
	}

	public boolean getIsReady() {
		return itsIsReady;
	}

	public void stop() {
		itsIsReady = false;
	}

	/**
	 * Repeated calls while already armed do not push the start time further out. With the default
	 * delay the request runs at least 65 seconds after the first call.
	 */
	public void setReadyToRun() {
		if (!itsReadyToRun) {
			itsReadyToRun = true;
			itsTimeToRun = Util.dateOffset(new Date(),itsProcessDelayFromReconciliationSecs,Calendar.SECOND);
		}
	}

	/**
	 * Builds the body of a MANIFESTREPORT request with one D row per market. The file name
	 * returned comes from pdrDranedexRequest.
	 */
	private String generateRequestFile(long theRequestId, Date theRequestDate, Map<String,Date> theReconciledPointInTime, Date theLastReconcililationTime) throws ApplicationException {
		// The anonymous subclass supplies the body rows, with no zip and the REQ output type.
		return new pdrDranedexRequest(false) {
			@Override
                        public int generateRequestFileBody(PrintWriter bufferedWriter, long theRequestId, Date theRequestDate){
				int countRecords=1;
				bufferedWriter.println("I,REQUEST,MANIFESTREPORT,2,PDR_REQUEST_ID,INSTANCE,MARKET,PARTICIPANT_EVENT_DATETIME,LOADER_VERSION,LAST_RECONCILIATION");
				for (Map.Entry<String,Date> myEntry :  theReconciledPointInTime.entrySet() ) {
					// Each D row holds the market's start point, then the time the current
					// generateManifestRequest run began.
					bufferedWriter.println(
								"D,REQUEST,MANIFESTREPORT,2," +
								theRequestId + "," +
									getInstanceIdentifier() + "," +
								 	myEntry.getKey() + "," +
								 	"\"" + Util.dateToStr(myEntry.getValue(), "yyyy/MM/dd HH:mm:ss") + "\"," +
								 	"7.5.0," +
								 	"\"" + Util.dateToStr(theLastReconcililationTime, "yyyy/MM/dd HH:mm:ss") + "\""
					);
					countRecords++;
				}
				return countRecords;
			}
		}.generateRequestFile(theRequestId, theRequestDate,"MANIFEST_REPORT");
	}

	public Date getReconciledPointInTime(String theMarket) {
		return itsReconciledPointInTime.get(theMarket);
	}

	/**
	 * Moves a market's reconciliation point to theDate in one transaction. Take stored ends
	 * T1<T2<T3 with theDate between T1 and T2. The lookup finds T2, deletes rows ending after T2
	 * or starting at or after T2 (such as T3), and changes T2 to theDate. If theDate is after
	 * every stored end, a new ADJUSTED row is inserted instead. That row runs from the current
	 * in-memory point to theDate.
	 */
	public void resetReconciliationPointInTime(String theMarket, Date theDate) {
		Connection xConn = null;
		Statement xStmt = null;
		PreparedStatement xPStmt = null;
		ResultSet xRS = null;
		DbHandler dbHandler = DbManager.getDbHandler();
		String schemaName = pdrConfigManager.getInstance().getDefaultManagementSchema();
		String manifestReqTabName = dbHandler.getTableReference(schemaName, "PDR_MANIFEST_REQUEST");
		String requestLogTabName = dbHandler.getTableReference(schemaName, "PDR_REQUEST_LOG");
		try {
			Date myEndDateTime = null;
			boolean mustInsert=false;
			xConn = DbManager.getDbConnection();
			xStmt = xConn.createStatement();
			xPStmt = xConn.prepareStatement(
					"select min(mr.MANIFEST_END_DATETIME) from " +
							manifestReqTabName + " mr where mr.MARKET = ?" +
							" and mr.STATUS in ('SUCCESS','ADJUSTED') and " +
							"mr.MANIFEST_END_DATETIME >= " +
							dbHandler.getSqlDate(theDate));
			xPStmt.setString(1, theMarket);
			xRS = xPStmt.executeQuery();
			// min over no matching rows gives one row with SQL NULL, which leaves myEndDateTime
			// null.
			while (xRS.next()) {
				myEndDateTime = xRS.getTimestamp(1);
				if (xRS.wasNull()) myEndDateTime = null;
			}
			xRS.close();
			xPStmt.close();
			if (myEndDateTime == null) mustInsert = true;
			if (myEndDateTime != null) {
				xPStmt = xConn.prepareStatement(
						"delete from " + manifestReqTabName + " where MARKET = ?" +
							" and ((MANIFEST_END_DATETIME > " + dbHandler.getSqlDate(myEndDateTime) + ") or " +
							"(MANIFEST_START_DATETIME >= " + dbHandler.getSqlDate(myEndDateTime) + "))"
				);
				xPStmt.setString(1, theMarket);
				int myRowCount = xPStmt.executeUpdate();
				xPStmt.close();
				if (myRowCount > 0) {
					Util_Logger.info(logger,
							"Removed " + myRowCount + " rows from PDR_MANIFEST_REQUEST for market " + theMarket +
							" where MANIFEST_END_DATETIME > " + Util.dateToStr(theDate, "dd/MM/yyyy HH:mm:ss"));
				}
				xPStmt = xConn.prepareStatement(
						"update " + manifestReqTabName +
								" SET MANIFEST_END_DATETIME = " + dbHandler.getSqlDate(theDate) +
								" ,ERROR_MESSAGE = 'Moved back from " + Util.dateToStr(myEndDateTime, "dd/MM/yyyy HH:mm:ss") + "'" +
								" ,STATUS = 'ADJUSTED'" +
								" ,STATUS_DATE = " + dbHandler.getCurrentDateTime() +
								" where MARKET = ?" +
								" and MANIFEST_END_DATETIME = " + dbHandler.getSqlDate(myEndDateTime)
				);
				xPStmt.setString(1, theMarket);
				myRowCount = xPStmt.executeUpdate();
				xPStmt.close();
				if (myRowCount > 0) {
					Util_Logger.info(logger,
							"Adjusted " + myRowCount + " rows in PDR_MANIFEST_REQUEST for market " + theMarket +
									" setting MANIFEST_END_DATETIME = " + Util.dateToStr(theDate, "dd/MM/yyyy HH:mm:ss"));
				} else {
					// No row ended exactly at the found time, so a new row records the adjustment.
					mustInsert = true;
				}
			}
			if (mustInsert) {
				pdrRequestLog myRequestLog = new pdrRequestLog();
				myRequestLog.pdrRequestId = dbHandler.getSequence(xConn, schemaName, "PDR_REQUEST_ID_SEQ");
				myRequestLog.Filename = "Manually adjusted by user";
				myRequestLog.RequestType = "MANIFEST";
				myRequestLog.RequestDate = new Date();
				myRequestLog.Status = "SUCCESS";
				myRequestLog.StatusDate = new Date();
				pdrManifestRequest myRequest = new pdrManifestRequest();
				myRequest.Market = theMarket;
				myRequest.pdrRequestId = myRequestLog.pdrRequestId;
				// The start comes from the in-memory map, so it is null if no point is known yet
				// for the market.
				myRequest.ManifestStartDatetime = itsReconciledPointInTime.get(theMarket);
				myRequest.ManifestEndDatetime = theDate;
				myRequest.Status = "ADJUSTED";
				myRequest.StatusDate = new Date();
				DbManager.insertObject(xConn, pdrRequestLog.class, schemaName, "PDR_REQUEST_LOG", myRequestLog);
				DbManager.insertObject(xConn, pdrManifestRequest.class, schemaName, "PDR_MANIFEST_REQUEST", myRequest);
				Util_Logger.info(logger,
							"Added request ID " + myRequestLog.pdrRequestId + " in PDR_MANIFEST_REQUEST" +
									" for market " + theMarket +
									" to adjust reconciliation point in time forward to " +
									Util.dateToStr(theDate, "dd/MM/yyyy HH:mm:ss"));
			}
			// Deletes MANIFEST log rows left with no manifest request rows, such as those whose
			// rows were deleted above.
			int myRowCount = xStmt.executeUpdate(
					"delete from " + requestLogTabName + " where REQUEST_TYPE = 'MANIFEST' and not exists (" +
					"select 1 from " + manifestReqTabName + " mr where " + requestLogTabName + ".PDR_REQUEST_ID = mr.PDR_REQUEST_ID)"
			);
			if (myRowCount > 0) {
				Util_Logger.info(logger, "Removed " + myRowCount + " rows from PDR_REQUEST_LOG of superceded manifest requests");
			}
			itsReconciledPointInTime.put(theMarket,theDate);
			xStmt.close();
			xConn.commit();
			DbManager.freeDbConnection(xConn);
		} catch (Exception e) {
			try {
				if (xPStmt != null) xPStmt.close();
			} catch (Exception e2) {}
			DbManager.freeDbConnection(xConn, xStmt, xRS);
			Util_Logger.errorNoRaise(logger,"Error resetting reconciliation point in time: " + e.getMessage(),e);
		}
	}

	/**
	 * Adds one line per configured market, showing N/A until the map holds a point for it.
	 */
	public threadMonitorStatusItem getStatusReport() {
		threadMonitorStatusItem myRetVal = new threadMonitorStatusItem("Manifest");
		for (pdrMarketConfig myConfig : pdrConfigManager.getInstance().getMarketConfig() ) {
			Date myPointInTime = itsReconciledPointInTime.get(myConfig.getMarket());
			if (myPointInTime != null) {
				myRetVal.addItem(myConfig.getMarket() + " reconciliation point in time",Util.dateToStr(myPointInTime,"dd/MM/yyyy HH:mm:ss"));
			} else {
				myRetVal.addItem(myConfig.getMarket() + " reconciliation point in time","N/A");
			}
		}
		return myRetVal;
	}

	private void generateManifestRequest() {
		Connection xConn = null;
		Statement xStmt = null;
		ResultSet xRS = null;
		DbHandler dbHandler = DbManager.getDbHandler();
		String schemaName = pdrConfigManager.getInstance().getDefaultManagementSchema();
		String requestLogTabName = dbHandler.getTableReference(schemaName, "PDR_REQUEST_LOG");
		String manifestReqTabName = dbHandler.getTableReference(schemaName, "PDR_MANIFEST_REQUEST");
		// Taken before any queries and sent as LAST_RECONCILIATION for every market.
		Date myLastReconciliationRun = new Date();

		try {
			xConn = DbManager.getDbConnection();
			xStmt = xConn.createStatement();
			boolean proceed = true;
			// Any MANIFEST request still REQUESTED or ACKNOWLEDGED blocks a new one.
			xRS = xStmt.executeQuery(
					"select count(1) from " +
							requestLogTabName + " rl where " +
							"rl.STATUS in ('REQUESTED','ACKNOWLEDGED') and " +
							"rl.REQUEST_TYPE = 'MANIFEST'");
			while (xRS.next()) {
				proceed = xRS.getInt(1) > 0 ? false : true;
			}
			xRS.close();
			Map<String,Date> myPointInTimeMap = new HashMap<String,Date>();
			if (!proceed) {
				Util_Logger.info(logger,"Skipping request as manifest operation detected in progress");
			} else {
				for (pdrMarketConfig myMarketConfig : pdrConfigManager.getInstance().getMarketConfig() ) {
					Util_Logger.debug(logger,"Now assessing point in time reconciliation for market " + myMarketConfig.getMarket());
					// A per-market timeout overrides the default. With the default of 120, a
					// heartbeat older than two hours counts as inactive.
					int myDataFeedTimeout = itsDataFeedTimeoutMins;
					if (myMarketConfig.getDataFeedTimeout() != null) myDataFeedTimeout = myMarketConfig.getDataFeedTimeout();
					Date myTimeOutDate = Util.dateOffset(new Date(),-myDataFeedTimeout,Calendar.MINUTE);
					xRS = xStmt.executeQuery(
							"select max(mr.MANIFEST_END_DATETIME) from " +
									manifestReqTabName + " mr where mr.MARKET = '" +
									myMarketConfig.getMarket() + "' and mr.STATUS in ('SUCCESS','ADJUSTED') and " +
									"mr.MANIFEST_END_DATETIME is NOT NULL");
					Date myDate = null;
					while (xRS.next()) {
						myDate = xRS.getTimestamp(1);
						// With no completed manifest the start point is now, and the map is not
						// updated, so the status report still shows N/A.
						if (xRS.wasNull()) {
							// No point in time is available, so this is the first
							// time this has run, start from now
							myDate = new Date();
							Util_Logger.warning(logger,"Market " + myMarketConfig.getMarket() + " has no reconciliation point in time, commencing request from " + Util.dateToStr(myDate,"dd/MM/yyyy HH:mm:ss"));
						} else {
							itsReconciledPointInTime.put(myMarketConfig.getMarket(),myDate);
							Util_Logger.debug(logger,"Market " + myMarketConfig.getMarket() + " has point in time reconciliation of " + Util.dateToStr(myDate,"dd/MM/yyyy HH:mm:ss"));
						}
						// The point is recorded in the map either way, but a market with a stale
						// heartbeat is left out of the request.
						if (myMarketConfig.getHeartbeatDateTime().before(myTimeOutDate)) {
							// Do not include this market, data feed may be dormant
							Util_Logger.warning(logger,
									"Manifest process for market " + myMarketConfig.getMarket() +
											" is being skipped as data feed detected inactive. Last data was received at " +
											Util.dateToStr(myMarketConfig.getHeartbeatDateTime(),"dd/MM/yyyy HH:mm:ss") +
											", data feed activity timeout is " + myDataFeedTimeout + " minutes");
						} else {
							myPointInTimeMap.put(myMarketConfig.getMarket(), myDate);
						}
					}
					xRS.close();
				}
			}
			// Only reads have run so far, so this just ends that transaction before the inserts.
			xConn.rollback();
			// Nothing is written when every market was skipped or a request was already in
			// progress.
			if (myPointInTimeMap.size() > 0) {
				long myRequestId = dbHandler.getSequence(xConn, schemaName, "PDR_REQUEST_ID_SEQ");
				Date myRequestDate = new Date();
				Util_Logger.info(logger,"Requesting transaction manifest ID " + myRequestId + " commencing from EVENT_DATE " + myPointInTimeMap.toString());
				// The request file is written while this string is built, so it exists before the
				// database rows are inserted. Its returned name goes into FILENAME.
				String myRequestLogInsert =
							"insert into " + requestLogTabName +
									" (PDR_REQUEST_ID,FILENAME,REQUEST_TYPE,REQUEST_DATE,STATUS,STATUS_DATE) " +
									" values (" + // PDR_REQUEST_ID
									myRequestId + "," +
									// FILENAME
									"'" + generateRequestFile(myRequestId, myRequestDate, myPointInTimeMap, myLastReconciliationRun) + "'," +
									// REQUEST_TYPE
									"'MANIFEST'," +
									// REQUEST_DATE
									dbHandler.getSqlDate(myRequestDate) + "," +
									// STATUS
									"'REQUESTED'," +
									// STATUS_DATE
									dbHandler.getSqlDate(myRequestDate) +
									")";
				xStmt.executeUpdate(myRequestLogInsert);
				// Adds one row per included market, each sharing the request id, with only the
				// start datetime set.
				for (Map.Entry<String,Date> myEntry :  myPointInTimeMap.entrySet() ) {
					String myManifestRequestInsert =
							"insert into " + manifestReqTabName +
									" (MARKET,PDR_REQUEST_ID,STATUS,STATUS_DATE,MANIFEST_START_DATETIME) " +
									" values (" +
									"'" + myEntry.getKey() + "'," +
									myRequestId + "," +
									"'REQUESTED'," +
									dbHandler.getSqlDate(myRequestDate) + "," +
									dbHandler.getSqlDate(myEntry.getValue()) +
									")";
					xStmt.executeUpdate(myManifestRequestInsert);
				}
				// The log row and the market rows are committed together.
				xConn.commit();
			}
			xStmt.close();
			DbManager.freeDbConnection(xConn);
		} catch (Exception e) {
			DbManager.freeDbConnection(xConn, xStmt, xRS);
			Util_Logger.errorNoRaise(logger,"Error performing manifest request operation: " + e.getMessage(), e);
		}
	}

	@Override
	public void run() {
		int mySleepTime = 0;
		while (itsIsReady) {
			mySleepTime = 5;
			if (itsReadyToRun) {
				if (itsTimeToRun.before(new Date())) {
					Util_Logger.info(logger, "Commencing manifest request process");
					generateManifestRequest();
					itsReadyToRun = false;
					mySleepTime = itsProcessIntervalSecs;
				}
			}
			try {
				Util_Logger.debug(logger,"Sleeping for " + mySleepTime + " seconds in manifest thread");
				// After a manifest request this sleeps for the full interval, otherwise for 5
				// seconds. stop therefore takes effect only after the current sleep ends.
				Thread.sleep(mySleepTime * 1000);
			} catch (Exception e) {
			}
		}
	}
}
