package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dranedex.Pdr.Common.Monitor.pdrMonitorManager;
import au.com.dranedex.Pdr.Common.Monitor.pdrPerformanceJobSizeUnits;
import au.com.dranedex.Pdr.Common.Monitor.pdrPerformanceRec;
import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecord;
import au.com.dranedex.Pdr.Loader.pdrLoader;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes a file in blocks: processBlockInfo opens a block and its destination tables,
 * processBlockData buffers rows, and batches are flushed when full, at commit points and at block
 * or file end.
 */
public abstract class pdrLoaderFileBaseData extends pdrLoaderFileBase {
	
	private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileBaseData.class);
	
	private String itsReportSource;
	private DbHandler itsDb = DbManager.getDbHandler();
	private String itsReportName;
	private String itsReportSubType;
	private int itsVersion;
	/**
	 * Rows buffered for the current batch; only the first itsTransactionNo entries are valid.
	 */
	private String[][] itsDataCache;
	private Map<String,pdrReportRecordProcess> itsReportRecord = new LinkedHashMap<String,pdrReportRecordProcess>();
	private List<pdrReportRecordProcess> itsProcessedReportRecords = new ArrayList<pdrReportRecordProcess>();

	private int itsTransactionNo;
	private int itsNoRecords;
	private int itsNoRecordsToCommit;
	/**
	 * itsFileLoadTableCommit itself is not read here; per-table commits are driven by
	 * Config.FileLoadTableCommit.
	 */
	private boolean itsFileLoadTableCommit;

	private pdrLoaderTask itsTask;
	private Date itsFileGenerateTime;
	private Date itsFileReceiveTime;
	private Date itsFileProcessStartTime;
	private Date itsFileProcessEndTime;
	private long itsStartTime;
	private String itsDefaultDestinationSchema;
	
	public void configure(pdrLoaderFileDataLoadConfig config) {
		super.configure(config);
		
		init();
	}

	/**
	 * Resets the per-file counters and timers and drops any open batch, so one instance can be
	 * reused across files.
	 */
	private void init() {
		this.itsFileGenerateTime = null;
		this.itsFileReceiveTime = null;
		this.itsFileProcessStartTime = null;
		this.itsFileProcessEndTime = null;
		this.itsReportSource = "";
		this.itsNoRecords = 0;
		this.itsNoRecordsToCommit = 0;
		this.itsTransactionNo = 0;
		this.itsProcessedReportRecords.clear();
		this.itsStartTime = System.nanoTime();
		
	    closeBatch();
	}
	
	protected abstract int processFileContents(Connection conn,pdrLoaderTask task) throws ApplicationException;

	/**
	 * The audit row is inserted before init so that the task has its report id before any
	 * processing. Exceptions are logged rather than thrown, and the result stays 0 or keeps any
	 * value already returned.
	 */
	public int processFile(Connection conn,pdrLoaderTask task) throws ApplicationException {
		int result = 0;
		
		try {
			this.itsTask = task;
			if(task != null) {				
				// add task item to pdr_report_audit table
				insertAuditTable(conn,task);

				String filename = task.getFilename();

				// initialise process parameters
				init();
				
                this.itsFileProcessStartTime = new Date();
                // The generate time defaults to the file's modified time; the subclass may
                // override it from the file contents.
                this.itsFileGenerateTime = new Date(new File(filename).lastModified());
                this.itsFileReceiveTime = itsFileGenerateTime;

                // process file contents
				result = this.processFileContents(conn,task);
				
				// finalise last batch if not closed
				finaliseBatch(conn);

				// update end time for processing. This is done even if file is zero size
				updateEndDate();
			}

		} catch (Exception e) {
			// On failure the open batch is dropped without flushing, so buffered rows that were
			// not yet sent are lost.
			closeBatch();
			Util_Logger.error(logger, "Error processing file contents: " + e.getMessage(),e);
		}

		return result;
	}
	
	/*
	 * Batch used to be able to process a number of records before sending to db for efficiency
	 * 
	 * */
	private void processBatch(Connection conn,boolean finaliseBatch) throws ApplicationException {
		try {
			// process any rows in cache			
			// cycle through each batch report record
			if(itsReportRecord != null && itsDataCache != null) {
				// Every destination table receives the same cached rows; itsTransactionNo limits
				// how many are read.
				for (pdrReportRecordProcess reportRecord : itsReportRecord.values()) {
					Util_Logger.debug(logger, "Processing batch to table " + reportRecord.getDestinationTable() + ", " + itsTransactionNo + " rows");
					
					// process data
					reportRecord.processData(conn,itsDb,itsTransactionNo,itsDataCache,itsTask);
					
					if (finaliseBatch) {
						// update audit summary table
						reportRecord.finaliseReportAudit(conn);
						
						// keep track of processed report records to update summary in audit table at end of file load
						itsProcessedReportRecords.add(reportRecord);
						
						// force a commit per table when configured
						if(this.Config.FileLoadTableCommit) {
							Util_Logger.debug(logger,"Forcing table level commit on " + reportRecord.getDestinationTable() + " in schema " + reportRecord.getDestinationSchema());
							// The commit counter is reset after each table commit, so the next
							// commit point is measured from here.
							conn.commit();
							this.itsNoRecordsToCommit = 0;
						}
					}
				}
			}
			// recycle datacache to reuse
			this.itsTransactionNo = 0;

			// finalise last batch and close, otherwise this is just executed to process full batch
			if(finaliseBatch) {
				closeBatch();
			}
		} catch (Exception e) {
			// recycle datacache to reuse
			this.itsTransactionNo = 0;
			// finalise last batch and close, otherwise this is just executed to process full batch
			if(finaliseBatch) {
				closeBatch();
			}
			Util_Logger.error(logger, "Error processing data batch: " + e.getMessage(),e);
		}
	}
	
	private void closeBatch() {
		// reset report record processes and drop the data cache
		if(itsReportRecord != null) {
			for (pdrReportRecordProcess reportRecord : itsReportRecord.values()) {
				reportRecord.initBatch();
			}
			// Clearing the map makes getNoReportRecords 0, so processBlockData ignores rows until
			// the next block info.
			itsReportRecord.clear();
		}
		itsDataCache = null;		
	}
	
	/**
	 * For the same column index, the first table in insertion order wins.
	 */
	protected Map<Integer,String> getDateFields() {
		Map<Integer,String> results = new HashMap<Integer,String>();

		for (pdrReportRecordProcess reportRecord : itsReportRecord.values()) {
			Map<Integer,String> resultsSub = reportRecord.getDateFields();
			// as all rows come from same file then just find first instance of record in each data row to id date columns
			for (Integer key : resultsSub.keySet()) {
				if(!results.containsKey(key)) {
					results.put(key,resultsSub.get(key));
				}
			}
		}
		
		return results;
	}

	/**
	 * Converts the non-blank date columns of a data row from the file's date format to the
	 * database's, when a file date format is configured and differs from it.
	 */
	protected void formatDateFields(String[] data) throws ParseException {
		if (!Util.isBlank(Config.JavaDateFormat) && !Config.JavaDateFormat.equalsIgnoreCase(itsDb.getJavaDateFormat())) {
			Map<Integer,String> dateFields = getDateFields();
			for (int j : dateFields.keySet()) {
				if (!Util.isBlank(data[j])) {
					data[j] = Util.dateToStr(Util.strToDate(data[j], Config.JavaDateFormat), dateFields.get(j));
				}
			}
		}
	}
	
	/**
	 * Does nothing for an inactive task, so no tables are set up and later block data is dropped.
	 */
	public void processBlockInfo(Connection conn,String[] data) throws Exception {
		// only continue if task still marked as active
		if(itsTask.getIsActive()) {
			// finalise current batch before starting next block
			finaliseBatch(conn);
			
			// clean up old batch specific vars
			closeBatch();
			
			// setup destination tables and insert statements
			if(data != null && data.length > 0) {
				// The width is taken from the header row; data rows are stored by reference, so
				// they may be of any length.
				itsDataCache = new String[Config.MaxTransactionBatch][data.length];
				
				Map<String,pdrReportRecord> reportRecords = pdrConfigManager.getInstance().getReportRecord(itsTask.getReportType(),itsReportName,itsReportSubType,itsVersion,itsDefaultDestinationSchema);
				if(reportRecords != null) {					
					for (pdrReportRecord record : reportRecords.values()) {
						// Filter report record so only active rows are included
						if(record.getIsActive()) {
							// setup destination 
							pdrReportRecordProcess destinationReportRecord = new pdrReportRecordProcess(record,itsTask.getTransactionTypeOverride());

							// Only tables whose setup succeeds are kept; if none succeed, the
							// block's data is ignored.
							if(destinationReportRecord.setupForProcessing(conn,itsDb,data,itsFileGenerateTime,itsTask)) {
								itsReportRecord.put(record.getDestinationTable(), destinationReportRecord);
							}
						}
					}
				}
				Util_Logger.debug(logger,"Start process on " + getReportId() + " in thread ");
			}
		}
	}

	public void processBlockData(Connection conn,String[] data) throws Exception {
		try {
			// Rows that arrive with no active destination tables are not counted in itsNoRecords.
			if(getNoReportRecords() > 0 && data != null && data.length > 0) {	
				// Add data to cache
				itsDataCache[itsTransactionNo] = data;
				itsTransactionNo++;
				itsNoRecords++;
				itsNoRecordsToCommit++;

				// Process batch when max reached. For better performance process a number at a time
				if(itsTransactionNo >= Config.MaxTransactionBatch) {
					executeBatch(conn);
				}

				// make sure we commit at correct interval
				// ignore environment and always force commit if commit size set.
				if(Config.MaxTransactionSize > 0 && this.itsNoRecordsToCommit >= Config.MaxTransactionSize) {
					Util_Logger.info(logger,"Reached commit point " + Config.MaxTransactionSize + " records in thread " + Config.ThreadId);
					executeBatch(conn);
					conn.commit();
					this.itsNoRecordsToCommit = 0;
				}
			}
		} catch (Exception e) {
			Util_Logger.error(logger, "Error processing data line: " + e.getMessage(),e);
		}
	}
	
	private void executeBatch(Connection conn) throws ApplicationException{
		// set finalise batch to false to indicate this is not the last batch for this report/data
		processBatch(conn,false);		
	}
	
	private void finaliseBatch(Connection conn) throws ApplicationException{
		// set finalise batch to true to indicate this is the last batch for this data block
		processBatch(conn,true);		
	}
	
	private String getReportId() {
		// Example: name R, subtype NULL, version 2 gives "R,NULL,2".
		return this.itsReportName + ',' + this.itsReportSubType + "," + itsVersion;
	}

	private int getNoReportRecords() {
		return this.itsReportRecord.size();
	}
	
	public int getNoDatabaseRowsLoaded() {
		int loadedDatabaseRows = 0;
		
		if(itsProcessedReportRecords != null) {
			for (pdrReportRecordProcess reportRecord : itsProcessedReportRecords) {
				loadedDatabaseRows += reportRecord.getLoadedDatabaseRows();
			}
		}
		return loadedDatabaseRows;
	}
	
	public long getProcessTime() {
		if(this.itsFileProcessStartTime != null && this.itsFileProcessEndTime != null) {
			return this.itsFileProcessEndTime.getTime() - this.itsFileProcessStartTime.getTime();
		} else {
			// -1 means it was not processed or the end time is not yet set.
			return -1;  //not able to be determined
		}

	}

	// Sets report source and validates against accepted data source
	protected boolean setReportSource(String source) {
		// Check file is for correct data source (from meta data file).
		this.itsReportSource = source;
		boolean acceptData = true;
		// A blank source, or no configured list, accepts the data. Otherwise the match is trimmed
		// and case-insensitive.
		if(!Util.isBlank(source) && Config.AcceptedDataSources != null) {
			acceptData = false;			
			for(int i=0; i<Config.AcceptedDataSources.length;i++) {
				if(source.trim().equalsIgnoreCase(Config.AcceptedDataSources[i].trim())) {
					acceptData = true;
					break;
				}
			}
		}
		return acceptData;
	}
	
	protected void setFileGenerateTime(String generateTime) throws Exception {
		this.itsFileGenerateTime = Util.strToDate(generateTime, itsDb.getJavaDateFormat());
	}
	
	protected void setFileGenerateTime(Date generateTime) {
		this.itsFileGenerateTime = generateTime;
	}

	protected void setReportParameters(String reportType,String reportSubType,int version) {
		this.itsReportName = reportType;
		// A blank subtype is stored as the literal "NULL" for the report record lookup.
		this.itsReportSubType = Util.isBlank(reportSubType,"NULL");
		this.itsVersion = version;
	}
	/**
	 * Runs only with database logging; it assigns the report id from the sequence and commits the
	 * PROCESSING row immediately, so it is visible before the load completes.
	 */
	private void insertAuditTable(Connection conn, pdrLoaderTask task) throws ApplicationException {
		if(this.Config.DatabaseLoggingEnabled) {
			String ManagementSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();

			// use sequence for unique id generated
			task.setPdrReportId(itsDb.getSequence(conn,ManagementSchema,"PDR_REPORT_ID_SEQ"));

			Statement query = null;
			try {
				query = conn.createStatement();

				query.executeUpdate("INSERT INTO " + itsDb.getTableReference(ManagementSchema,"PDR_REPORT_AUDIT") + " (PDR_REPORT_ID,REPORT_TYPE,FILENAME,THREAD_ID,FILE_PROCESS_STATUS,EVENT_QUEUE_ID,FILE_ID,CONFIDENTIALITY)  values (" + 
						task.getPdrReportId() + ",'" + itsDb.escapeString(Util.noNull(task.getReportType())) + "','" + itsDb.escapeString(Util.noNull(task.getName())) + "'," + Config.ThreadId + ",'PROCESSING'," + (task.getEventQueueId() < 0 ? "NULL" : ""+task.getEventQueueId()) + ",'"
						+ itsDb.escapeString(Util.noNull(task.getFileId())) + "','" + itsDb.escapeString(Util.noNull(task.getConfidentiality())) + "')");

				query.close();
				conn.commit();
			} catch (Exception e) {
				if(query != null) {
					try {query.close();} catch(Exception e1){}
				}
				Util_Logger.error(logger,"Error inserting audit table: " + e.getMessage(),e);
			}
		}
	}

	/**
	 * Writes the final status, counts and times, then the per-table summaries, and commits. The
	 * heartbeat and the performance record apply only to SUCCESS with at least one row.
	 */
	public void updateAuditTable(Connection conn,pdrLoaderTask task, String status, String errorMsg) throws ApplicationException {
		// update end time for processing. This is done even if file is zero size/empty file
		updateEndDate();

		Statement query = null;
		try {
			if(this.Config.DatabaseLoggingEnabled) {
				String ManagementSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();

				query = conn.createStatement();

				String q = "update " + itsDb.getTableReference(ManagementSchema,"PDR_REPORT_AUDIT") + " set  FILE_PROCESS_STATUS = '" + status + "',FILE_PROCESS_RECORDS = " + this.itsNoRecords + ",REPORT_SOURCE = '" + itsDb.escapeString(Util.noNull(this.itsReportSource)) + "'";
				if(!Util.isBlank(errorMsg)) {
					// The message is cut before escaping, so its escaped form is at most 1000 characters.
					int MaxErrorMsgLength = 1000;
					String msg = errorMsg.trim();
					if(msg.length() > MaxErrorMsgLength) {
						msg = msg.substring(0,MaxErrorMsgLength).trim();
					}
					String eMsg = itsDb.escapeString(msg);
					while(eMsg.length() > MaxErrorMsgLength) {
						msg = msg.substring(0,msg.length()-1);
						eMsg = itsDb.escapeString(msg);
					}
					q += ", ERROR_MESSAGE = '" + eMsg + "'";
				}

				if (this.itsFileGenerateTime != null) {
					q += ", FILE_GENERATE_TIME = " + itsDb.getSqlDate(this.itsFileGenerateTime);
				}
				if (this.itsFileReceiveTime != null) {
					q += ", FILE_RECEIVE_TIME = " + itsDb.getSqlDate(this.itsFileReceiveTime);
				}
				if (this.itsFileProcessStartTime != null) {
					q += ", FILE_PROCESS_START = " + itsDb.getSqlDate(this.itsFileProcessStartTime);
				}
				if (this.itsFileProcessEndTime != null) {
					q += ", FILE_PROCESS_END = " + itsDb.getSqlDate(this.itsFileProcessEndTime);
				}

				q += " where PDR_REPORT_ID = " + task.getPdrReportId();
				query.executeUpdate(q);

				query.close();

				// Add report audit summary table data
				for (pdrReportRecordProcess reportRecord : itsProcessedReportRecords) {
					// update audit summary table
					reportRecord.updateReportAuditSummaryTable(conn,itsDb,task.getPdrReportId(),itsTask.getReportType());
				}
			}
			// The list is cleared even when logging is off, so the summaries are not repeated for
			// the next file.
			itsProcessedReportRecords.clear();

			// commit all table actions and clear list of processed report records
			conn.commit();
			
			// update heartbeat file after a successful load with records
			if(itsNoRecords > 0 && Config.HeartbeatFile != null && status.equalsIgnoreCase("SUCCESS")) {
				try {
					FileUtilities.touch(Config.HeartbeatFile);
				} catch (Exception e2) {
					Util_Logger.warning(logger,"Error updating heartbeat file: " + e2.getMessage(),e2);
				}
			}
			
			//Update last busy time
			((pdrLoader)ApplicationManager.getInstance().getApplication()).setLastBusyTime(new Date());

		} catch (SQLException e) {
			if(query != null) {
				try {query.close();} catch(Exception e2){}
			}
			Util_Logger.error(logger,"Error updating audit table: " + e.getMessage(),e);
		}
		
		// Runs even if the audit update failed with an SQLException.
		if(status.equalsIgnoreCase("SUCCESS") && this.itsNoRecords > 0) {
			pdrPerformanceRec rec = new pdrPerformanceRec();
			rec.setDataSource(this.itsReportSource);
			rec.setThreadId(Integer.toString(this.Config.ThreadId));
			rec.setStartDate(this.itsFileProcessStartTime);
			rec.setEndDate(this.itsFileProcessEndTime);
			rec.setEventReceivedDate(task.getReceivedDate());
			rec.setFilename(task.getName());
			String name = task.getName();
			// Example: "a.b.csv" gives the name "a.b" and the extension "csv"; with no dot, the
			// extension is left unset.
			int index = name.lastIndexOf(".");
			if (index < 0) {
				rec.setFilename(name);
			} else {
				rec.setFilename(name.substring(0,index));
				rec.setFileExtension(name.substring(index+1));
			}
			rec.setFileId(task.getFileId());
			if(this.itsTask.getIsTrickle()) {
				rec.setJobType("BACKFILL");
			} else {
				rec.setJobType("TRANSACTIONAL");
			}
			rec.setJobSize(this.itsNoRecords);
			rec.setJobSizeUnits(pdrPerformanceJobSizeUnits.ROWS);
			rec.setContentCreationDate(this.itsFileGenerateTime);
			pdrMonitorManager.getInstance().addRecord(rec);
		}
	}
	
	/**
	 * The end time is set only once; it is the start time plus the elapsed time in whole
	 * milliseconds, rounded up and at least 1. For example, 2.3 ms gives 3.
	 */
	private void updateEndDate() {
		if(this.itsFileProcessEndTime == null ) {
			// work out duration between start and end time and use +ve number.
			int duration = (int) Math.ceil((System.nanoTime()-this.itsStartTime)/1E06);
			if (duration <= 0) {
				duration = 1;
			}
			
			// The elapsed time is measured from the init call, not from itsFileProcessStartTime,
			// so the two can differ slightly.
			this.itsFileProcessEndTime = Util.dateOffset(this.itsFileProcessStartTime, duration, Calendar.MILLISECOND);
		}
	}

}
