/*
 * Marks stale PDR request and manifest records in the management schema as TIMEOUT or ABANDONED,
 * then deletes the request files of requests timed out in the same pass. The constructor reads the
 * timeouts, rejection limit and interval from the loader properties file. run loops while the
 * ready flag is set. Each cycle it calls timeoutRequests until it succeeds, up to four calls with
 * ten-second pauses between them, then sleeps for the interval. timeoutRequests only works while
 * it holds the MANIFEST task in LockManager, and returns false when that task cannot be added.
 * stop only clears the flag, so the loop ends after its current sleep.
 */
package au.com.dranedex.Pdr.Loader.Recovery;

import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.pdrLoader;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrRequestTimeoutThread implements Runnable {
	
	private static Logger logger = LoggerFactory.getLogger(pdrRequestTimeoutThread.class);
	
	/**
	 * Volatile so that stop(), called from another thread, is seen by the run loop; it stays false
	 * until the constructor has read all settings.
	 */
	private volatile boolean	itsIsReady;
	private int 				itsTimeoutManifestRequestSecs;
	private int 				itsTimeoutArchiveRequestSecs;
	private int 				itsArchiveRequestMaxRejections;

	private int  	itsProcessIntervalSecs;
	private String 	itsRequestDir;
	
	public pdrRequestTimeoutThread() throws Exception {
		this.itsIsReady = false;
		Util_Logger.info(logger, "Starting PDR request timeout thread");
		
		Properties config = Util.getPropertiesObject(pdrLoader.PROPERTIES_FILE);
		
		// A non-numeric setting makes Integer.parseInt throw, which leaves the constructor as an
		// Exception.
		this.itsTimeoutManifestRequestSecs = Integer.parseInt(Util.getProperty(config, "file_load_request_timeout", "120"));
		this.itsTimeoutArchiveRequestSecs  = Integer.parseInt(Util.getProperty(config, "file_load_archive_timeout", "1800"));
		this.itsArchiveRequestMaxRejections = Integer.parseInt(Util.getProperty(config, "file_load_archive_max_rejections", "10"));
		// The setting is in minutes and is converted to seconds, so the default 5 becomes 300.
		this.itsProcessIntervalSecs = Integer.parseInt(Util.getProperty(config, "file_load_automated_timeout_interval", "5")) * 60;
		
		this.itsRequestDir = Util.getProperty(config, "file_request_dir");
		
		this.itsIsReady = true;
	}
	
	public boolean getIsReady() { return this.itsIsReady; }
	public void stop() {
		this.itsIsReady = false;		
	}

	private boolean timeoutRequests() {
		boolean success = false;
		
		LockManager lock_manager = LockManager.getInstance();

		if (lock_manager.addTask("MANIFEST")) {
			Connection 		conn = null;
			Statement 		stmt = null;
			
			try {
				conn = DbManager.getDbConnection();
				stmt = conn.createStatement();
				String schema = pdrConfigManager.getInstance().getDefaultManagementSchema();
				Date   curr_date = new Date();
				// Example: with a 120-second timeout at 10:00:00 the cutoff is 09:58:00.
				Date   timeout_date = Util.dateOffset(curr_date, -this.itsTimeoutManifestRequestSecs, Calendar.SECOND);
			
				Util_Logger.info(logger, "Timing out requests before " + Util.dateToStr(timeout_date, "dd-MM-yyyy HH:mm:ss"));
				DbHandler dbH = DbManager.getDbHandler(); 
				
				// This count drives both the warning and the file deletion after the commit.
				int timeout_count = stmt.executeUpdate("update " + dbH.getTableReference(schema, "PDR_REQUEST_LOG") +
						" set STATUS = 'TIMEOUT' , STATUS_DATE = " + dbH.getSqlDate(curr_date) +
						" where STATUS in ('REQUESTED','ACKNOWLEDGED') and REQUEST_DATE < " + dbH.getSqlDate(timeout_date));
				
				// Cascades to manifest rows linked to any TIMEOUT request, including requests
				// timed out in earlier passes; excluding rows already TIMEOUT or ABANDONED keeps
				// their STATUS_DATE from being restamped.
				stmt.executeUpdate("update " + dbH.getTableReference(schema, "PDR_MANIFEST_LOG") +
						" set STATUS = 'TIMEOUT' , STATUS_DATE = " + dbH.getSqlDate(curr_date) +
						" where ARCHIVE_REQUEST_ID in ( select PDR_REQUEST_ID from " + 
						          dbH.getTableReference(schema, "PDR_REQUEST_LOG") + 
						" where STATUS = 'TIMEOUT') " +
						   "and STATUS not in ('TIMEOUT','ABANDONED')");
				
				// Same cascade for manifest request rows, keyed on PDR_REQUEST_ID.
				stmt.executeUpdate("update " + dbH.getTableReference(schema, "PDR_MANIFEST_REQUEST") + 
						" set STATUS = 'TIMEOUT' , STATUS_DATE = " + dbH.getSqlDate(curr_date) +
						" where PDR_REQUEST_ID in ( select PDR_REQUEST_ID from " + 
						          dbH.getTableReference(schema, "PDR_REQUEST_LOG") + 
						" where STATUS = 'TIMEOUT') " +
						   "and STATUS not in ('TIMEOUT')");
				
				// Acknowledged manifest rows not updated since the manifest cutoff are timed out
				// directly, whether or not their request timed out.
				stmt.executeUpdate("update " + dbH.getTableReference(schema, "PDR_MANIFEST_LOG") +
						" set STATUS = 'TIMEOUT' , STATUS_DATE = " + dbH.getSqlDate(curr_date) +
						" where STATUS = 'ACKNOWLEDGED' and STATUS_DATE < " + dbH.getSqlDate(timeout_date));

				// Time out successful archive requests older than the archive timeout,
				// and abandon missing reports whose number of requests reaches REQUEST_LIMIT
				// or whose number of rejections reaches the configured limit
				timeout_date = Util.dateOffset(curr_date, -this.itsTimeoutArchiveRequestSecs, Calendar.SECOND);

				Util_Logger.info(logger, "Timing out successful file archive requests before " + Util.dateToStr(timeout_date, "dd-MM-yyyy HH:mm:ss"));
				
				// With the default of 1800 seconds, SUCCESS rows last updated more than 30 minutes
				// ago become TIMEOUT.
				int archive_timeout_count = stmt.executeUpdate("update " + dbH.getTableReference(schema, "PDR_MANIFEST_LOG") +
						" set STATUS = 'TIMEOUT' , STATUS_DATE = " + dbH.getSqlDate(curr_date) +
						" where STATUS = 'SUCCESS' and STATUS_DATE < " + dbH.getSqlDate(timeout_date));
								
				// Runs after the timeouts, so a row set to TIMEOUT above can still be abandoned in
				// the same pass.
				int exhausted_count = stmt.executeUpdate("update " + dbH.getTableReference(schema, "PDR_MANIFEST_LOG") + 
								" set STATUS = 'ABANDONED' , STATUS_DATE = " + dbH.getSqlDate(curr_date) +
								" where REQUEST_COUNT >= REQUEST_LIMIT and STATUS != 'ABANDONED'");
				
				int max_rejection_count = stmt.executeUpdate("update " + dbH.getTableReference(schema, "PDR_MANIFEST_LOG") + 
								" set STATUS = 'ABANDONED' , STATUS_DATE = " + dbH.getSqlDate(curr_date) +
								" where REJECTION_COUNT >= " + this.itsArchiveRequestMaxRejections + " and STATUS != 'ABANDONED'");
								
				// All updates are committed together; if any of them throws, the catch frees the
				// connection without reaching this commit.
				stmt.close();
				conn.commit();
				
				if (timeout_count > 0) {
					Util_Logger.warning(logger, "Request timeout thread has timed out " + timeout_count + " active requests");
				}
				
				if (archive_timeout_count > 0) {
					Util_Logger.warning(logger, "Request timeout thread has timed out " + archive_timeout_count + " successful file archive requests");
				}
				
				if (exhausted_count > 0) {
					Util_Logger.warning(logger, "Abandoned " + exhausted_count + " missing reports where REQUEST_COUNT exceeds REQUEST_LIMIT");
				}
				
				if (max_rejection_count > 0) {
					Util_Logger.warning(logger, "Abandoned " + max_rejection_count + " missing reports where REJECTION_COUNT exceeds limit of " + this.itsArchiveRequestMaxRejections);
				}
				
				if (timeout_count > 0) {
					// Matching STATUS_DATE to curr_date, which the first update stamped, picks
					// only requests timed out in this pass, as long as getSqlDate yields the same
					// value both times.
					String sql = "select FILENAME from " + dbH.getTableReference(schema, "PDR_REQUEST_LOG") + 
							" where STATUS = 'TIMEOUT' and STATUS_DATE = " + dbH.getSqlDate(curr_date);
				
					try (Statement   stmt1 = conn.createStatement(); ResultSet rs = stmt1.executeQuery(sql)) {
						while (rs.next()) {
							String filename = rs.getString("FILENAME");
							// Each deletion has its own try, so one failed file neither stops the
							// others nor fails the pass.
							try {
								Util_Logger.debug(logger, "Removing timed out request file " + filename);
								FileUtilities.deleteFile(this.itsRequestDir + File.separatorChar + filename);
							} catch (Exception e) {
								Util_Logger.warning(logger, "Error removing timed out request file " + filename + ": " + e.getMessage(), e);
							}
						}
					} 
				}
				
				// Success is reported only after the commit and the file cleanup.
				DbManager.freeDbConnection(conn);
				success = true;
			} catch (Exception e) {
				// Frees the connection and statement and returns false, so run retries the pass.
				DbManager.freeDbConnection(conn,stmt);
				Util_Logger.errorNoRaise(logger, "Error performing request timeout operation: " + e.getMessage(), e);
			} finally {
				// Releases the MANIFEST task on both paths so other holders can take it.
				lock_manager.deleteTask("MANIFEST");
			}
		}
		return success;
	}

	public void run() {
		while (this.itsIsReady) {
			Util_Logger.info(logger, "Commencing request timeout process");
			
			int num_attempts = 0;
			
			// The call is evaluated before the count check. Three failures bring num_attempts to
			// 3, and the fourth call is the last.
			while (!this.timeoutRequests() && num_attempts < 3) {
				// Wait a bit and try again.
				num_attempts++;
				// An interrupt is ignored, and the retry goes ahead.
				try { Thread.sleep(10000); } catch (Exception e) {}
			}
			
			try { 
				Util_Logger.debug(logger, "Sleeping for " + this.itsProcessIntervalSecs + " seconds in timeout thread");
				// The interval is in seconds, and Thread.sleep takes milliseconds.
				Thread.sleep(this.itsProcessIntervalSecs*1000); 
			} catch (Exception e) {}
		}
	}
	
}
