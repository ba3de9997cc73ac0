package au.com.dranedex.Pdr.Monitor.API;

import static au.com.dorrodor.Common.Authentication.AuthorisationActionEnum.READ;
import static au.com.dorrodor.Common.Web.WebContent.MediaType.APPLICATION_JSON;
import static au.com.dorrodor.Common.Web.WebParamValidationEnum.DATE;
import static au.com.dorrodor.Common.Web.WebParamValidationEnum.POSITIVE;
import static au.com.dorrodor.Common.Web.WebParamValidationEnum.STR_FILENAME;
import static au.com.dorrodor.Common.Web.WebParamValidationEnum.STR_OBJECT_ID;

import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dranedex.Pdr.Common.Monitor.pdrPerformanceRec;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebPath("/api/system/${system}/${application}/${instanceId}/congestion")
public class WebAPIApplicationCongestion
{
	/************************************************************************
	 * Class Variables
	 ************************************************************************/

	/** The logger */        
    private static Logger logger = LoggerFactory.getLogger(WebAPIApplicationCongestion.class);
        
	/** Congestion result class */
	@SuppressFBWarnings({"SIC_INNER_SHOULD_BE_STATIC","UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD"})
	private class congestionRec
	{
		/** Thread Id */
		public int 			ThreadID;
		/** FileId */
		public String 		FileID;
		/** Queued Count */
		public int 			TotalCount;
		/** Congested Count */
		public int 			CongestedCount;
		/** Congested Percent */
		public double 		CongestedPercent;
		/** Queued Behind */
		public String 		QueuedBehind;
		/** Queued Behind Frequency */
		public int 			QueuedBehindFrequency;
		/** Average delay the file was waiting in the queue */
		public double		AvgPriortisationDelaysSecs;
		/** Max delay the file was waiting in the queue */
		public double		MaxPriortisationDelaysSecs;
	}	

	/************************************************************************
	 * getApplicationCongestion
	 ************************************************************************/

	/**
	 * Finds the congestion of each file id for an application instance
	 * <p>
	 * [GET] /api/system/${system}/${application}/${instanceId}/congestion
	 * 
	 * @param theSystem system name
	 * @param theApplication application name
	 * @param theInstallationId optional specific installationID
	 * @param theStartDate start Date
	 * @param theInstanceId specific instance ID
	 * @return JSON stream
	 * @throws Exception database errors
	 */
	
	@WebGET(AuthContext="system",Action=READ)
	@WebContent(APPLICATION_JSON)
	public String getApplicationCongestion
	(
		@WebParam(source="system"                          ,mandatory=true ,validatorParam=STR_OBJECT_ID)                                                                        String  theSystem,
		@WebParam(source="application"                     ,mandatory=true ,validatorParam=STR_OBJECT_ID)                                                                        String  theApplication,
		@WebParam(source="instanceId"                      ,mandatory=true ,validatorParam=STR_OBJECT_ID)                                                                        String  theInstanceId,
		@WebParam(source="installationId"                  ,mandatory=false,validatorParam=POSITIVE)                                                                             Integer theInstallationId,
		@WebParam(source="AsAtDate"					       ,mandatory=true ,validatorParam=DATE)                                                                                 Date    theStartDate
	) throws Exception
	{
		// DB Objects
		Connection							dbConnection = null;           
		// A TreeMap keyed by FileID, so the JSON array comes out sorted by file id. The second
		// query fills in fields on these same objects rather than building new ones.
		Map<String,congestionRec>			mapCongestion = new TreeMap<String,congestionRec>();
		
		// The connection is freed in the finally block even when a query throws, because it is
		// still null if getDbConnection itself fails.
		try
		{
			// Get a DB connection
			dbConnection = DbManager.getDbConnection();

			// Build a list of all pdr_monitor_id sources
			List<pdrMonitorSource> sources = pdrMonitorConfigManager.getInstance().getSources
			(
				theSystem, 
				theApplication, 
				theInstanceId, 
				theInstallationId
			);
			
			// End of the window is one calendar day after AsAtDate. With AsAtDate 2000-01-01 00:00
			// the window runs to 2000-01-02 00:00, and since SQL BETWEEN includes both ends, a
			// record starting exactly at the next midnight is counted here and also in the next
			// day's window.
			Date endDate = Util.dateOffset(theStartDate,1,Calendar.DATE);
			
			// Get a dbhandler to construct date queries
			DbHandler handler = DbManager.getDbHandler();

			// Build a query to get all Fileids queued and how many times queued in the timeframe
			StringBuilder  compositeQuery = new StringBuilder();
			compositeQuery.append  ("select");
			compositeQuery.append  (" p1.FILE_ID");
			compositeQuery.append  (" ,count(1) as TOTAL_FILEID_COUNT");
			compositeQuery.append  (" from PDR_MONITOR_PERFORMANCE p1");
			compositeQuery.append  (" where p1.PDR_MONITOR_ID in (");
			String separator="";
			for (pdrMonitorSource source : sources)
			{
				compositeQuery.append	(separator);
				// Monitor ids are appended as bare values with no quotes and no bind parameters,
				// so this list only works while pdr_monitor_id is numeric.
				compositeQuery.append	(source.pdr_monitor_id);
				separator=",";
			}
			compositeQuery.append  (")");
			compositeQuery.append  ("\tand p1.START_DATE between ");
			compositeQuery.append  (handler.getSqlDate(theStartDate));
			compositeQuery.append  (" and ");
			compositeQuery.append  (handler.getSqlDate(endDate));
			// Only top-level records are counted; child process elements would otherwise count one
			// file more than once.
			compositeQuery.append  (" and p1.PROCESS_ELEMENT_PARENT_ID is NULL");
			compositeQuery.append  (" and p1.FILE_ID is NOT NULL");
			compositeQuery.append  (" group by p1.FILE_ID");
			
			Util_Logger.debug(logger, compositeQuery.toString());
			
			List<congestionRec> listCongestionRec= DbManager.selectObjects
			(
				dbConnection,
				compositeQuery.toString(),
				(rs) ->
				{
					congestionRec congestionrec = new congestionRec();
					congestionrec.FileID		  =	rs.getString ("FILE_ID");
					congestionrec.TotalCount	  =	rs.getInt ("TOTAL_FILEID_COUNT");
					return congestionrec;
				}
			);
			
			// Create a map by FileID->congestionRec
			for (congestionRec rec : listCongestionRec)
			{
				// FILE_ID is grouped in the query, so each key is put only once and nothing is
				// overwritten.
				mapCongestion.put(rec.FileID,rec);
			}
			
			// Build a query to get the fileids congested by other files on the same thread
			compositeQuery = new StringBuilder();
			compositeQuery.append  ("select");
			compositeQuery.append  (" p1.FILE_ID");
			compositeQuery.append 	(" ,count(1) as CONGESTED_FILEID_COUNT");
			compositeQuery.append 	(",avg(");
			compositeQuery.append	(handler.getSqlDateDiffInSecs("p1.EVENT_RECEIVED_DATE","p1.START_DATE"));
			compositeQuery.append 	(") as AVG_PRIORITISATION_DELAY_SECS");
			compositeQuery.append 	(",max(");
			compositeQuery.append	(handler.getSqlDateDiffInSecs("p1.EVENT_RECEIVED_DATE","p1.START_DATE"));
			compositeQuery.append 	(") as MAX_PRIORITISATION_DELAY_SECS");
			compositeQuery.append  (" from PDR_MONITOR_PERFORMANCE p1");
			compositeQuery.append  (" where p1.PDR_MONITOR_ID in (");
			separator="";
			for (pdrMonitorSource source : sources)
			{
				compositeQuery.append	(separator);
				compositeQuery.append	(source.pdr_monitor_id);
				separator=",";
			}
			compositeQuery.append  (")");
			compositeQuery.append  ("\tand p1.START_DATE between ");
			compositeQuery.append  (handler.getSqlDate(theStartDate));
			compositeQuery.append  (" and ");
			compositeQuery.append  (handler.getSqlDate(endDate));
			compositeQuery.append  (" and p1.PROCESS_ELEMENT_PARENT_ID is NULL");
			compositeQuery.append  (" and p1.FILE_ID is NOT NULL");
			// Only find files competing for a thread
			compositeQuery.append  (" and exists (");
			compositeQuery.append  (" select 1 from PDR_MONITOR_PERFORMANCE p2");
			compositeQuery.append  (" where p2.PDR_MONITOR_ID = p1.PDR_MONITOR_ID");
			compositeQuery.append  (" and p2.THREAD_ID = p1.THREAD_ID");
			// A file counts as congested when another top-level record on the same monitor and
			// thread finished between this file's receipt and its start, meaning it waited behind
			// that work.
			compositeQuery.append  (" and p2.END_DATE between p1.EVENT_RECEIVED_DATE and p1.START_DATE");
			compositeQuery.append  (" and p2.PROCESS_ELEMENT_PARENT_ID is NULL");
			compositeQuery.append  (" and p2.FILE_ID is NOT NULL");
			compositeQuery.append  (")");
			
			// The count here counts p1 rows, not p2 matches, because EXISTS does not multiply
			// rows. CongestedCount can therefore never exceed TotalCount for the same file.
			compositeQuery.append  (" group by p1.FILE_ID");
			Util_Logger.debug(logger, compositeQuery.toString());

			// The returned list is discarded; this call is made only for its side effect of
			// updating the map entries.
			DbManager.selectObjects
			(
				dbConnection,
				compositeQuery.toString(),
				(rs) ->
				{
					String strFileID = rs.getString ("FILE_ID");
					// only update matched records
					congestionRec congestionrec = mapCongestion.get(strFileID);
					// Only FILE_IDs already seen in the first query are updated. Files with no
					// congestion keep CongestedCount 0, a percent of 0.0 and delays of 0.
					if (congestionrec != null)
					{
						congestionrec.CongestedCount 		= rs.getInt    ("CONGESTED_FILEID_COUNT");
						congestionrec.AvgPriortisationDelaysSecs 		= rs.getDouble ("AVG_PRIORITISATION_DELAY_SECS");
						congestionrec.MaxPriortisationDelaysSecs 		= rs.getDouble ("MAX_PRIORITISATION_DELAY_SECS");
						// This is a fraction, not a percentage: 3 congested out of 12 queued gives
						// 0.25. TotalCount comes from count(1) over at least one row, so it is
						// never zero here.
						congestionrec.CongestedPercent	= 
						(
							((double)congestionrec.CongestedCount)/congestionrec.TotalCount
						);
					}
					return congestionrec;
				}
			);
			
			// write and return the JSON
			return JsonUtilities.toJson(mapCongestion.values());
		}
		finally
		{
			// Free the DB connection
			DbManager.freeDbConnection(dbConnection);
		}
	}

	/************************************************************************
	 * getFileIdCongestion
	 ************************************************************************/

	/**
	 * Finds the files a file id was queued behind on each thread
	 * <p>
	 * [GET] /api/system/${system}/${application}/${instanceId}/congestion/${FileId}
	 * 
	 * @param theSystem system name
	 * @param theApplication application name
	 * @param theInstallationId optional specific installationID
	 * @param theStartDate start Date
	 * @param theInstanceId specific instance ID
	 * @param theFileId The File Id
	 * @return JSON stream
	 * @throws Exception database errors
	 */
	
	@WebGET(AuthContext="system",Action=READ, Path = "${FileId}")
	@WebContent(APPLICATION_JSON)
	public String getFileIdCongestion
	(
		@WebParam(source="system"                          ,mandatory=true ,validatorParam=STR_OBJECT_ID)                                                                        String  theSystem,
		@WebParam(source="application"                     ,mandatory=true ,validatorParam=STR_OBJECT_ID)                                                                        String  theApplication,
		@WebParam(source="instanceId"                      ,mandatory=true ,validatorParam=STR_OBJECT_ID)                                                                        String  theInstanceId,
		@WebParam(source="installationId"                  ,mandatory=false,validatorParam=POSITIVE)                                                                             Integer theInstallationId,
		@WebParam(source="AsAtDate"					       ,mandatory=true ,validatorParam=DATE)                                                                               Date    theStartDate,
		@WebParam(source="FileId"                          ,mandatory=true ,validatorParam=STR_OBJECT_ID)                                                                        String  theFileId
	) throws Exception
	{
		// DB Objects
		Connection							dbConnection = null;           
		List<congestionRec> 				listCongestionRec = null;
		
		try
		{
			// Get a DB connection
			dbConnection = DbManager.getDbConnection();

			// Build a list of all pdr_monitor_id sources
			List<pdrMonitorSource> sources = pdrMonitorConfigManager.getInstance().getSources
			(
				theSystem, 
				theApplication, 
				theInstanceId, 
				theInstallationId
			);
			
			Date endDate = Util.dateOffset(theStartDate,1,Calendar.DATE);
			// Get a dbhandler to construct date queries
			DbHandler handler = DbManager.getDbHandler();

			// Build a query to get, per thread, the files the fileid was queued behind and how often
			StringBuilder  compositeQuery = new StringBuilder();
			compositeQuery.append  ("select p1.FILE_ID");
			compositeQuery.append  (", p1.THREAD_ID");
			compositeQuery.append  (", p2.FILE_ID as QUEUED_BEHIND");
			compositeQuery.append  (", count(1) as QUEUED_BEHIND_FREQUENCY");
			compositeQuery.append 	(",avg(");
			compositeQuery.append	(handler.getSqlDateDiffInSecs("p1.EVENT_RECEIVED_DATE","p1.START_DATE"));
			compositeQuery.append 	(") as AVG_PRIORITISATION_DELAY_SECS");
			compositeQuery.append 	(",max(");
			compositeQuery.append	(handler.getSqlDateDiffInSecs("p1.EVENT_RECEIVED_DATE","p1.START_DATE"));
			compositeQuery.append 	(") as MAX_PRIORITISATION_DELAY_SECS");
			// This is a self join between p1 and p2. Each p1 record is paired with every p2 record
			// that ended while it waited, so QUEUED_BEHIND_FREQUENCY counts pairs. A wait behind
			// three files adds one to each of three rows, and the average delay is weighted per
			// pair rather than per transaction.
			compositeQuery.append  (" from PDR_MONITOR_PERFORMANCE p1, PDR_MONITOR_PERFORMANCE p2");
			compositeQuery.append  (" where p1.PDR_MONITOR_ID in (");
			String separator="";
			for (pdrMonitorSource source : sources)
			{
				compositeQuery.append	(separator);
				compositeQuery.append	(source.pdr_monitor_id);
				separator=",";
			}
			compositeQuery.append  (")");
			// match the dates
			compositeQuery.append  ("\tand p1.START_DATE between ");
			compositeQuery.append  (handler.getSqlDate(theStartDate));
			compositeQuery.append  (" and ");
			compositeQuery.append  (handler.getSqlDate(endDate));
			// filter the FileID
			compositeQuery.append  (" and p1.FILE_ID = ?");
			compositeQuery.append  (" and p1.PROCESS_ELEMENT_PARENT_ID is NULL");
			// Join on the same monitor id and thread id
			compositeQuery.append  ("\tand p2.PDR_MONITOR_ID = p1.PDR_MONITOR_ID");
			compositeQuery.append  ("\tand p2.THREAD_ID = p1.THREAD_ID");
			// The join keeps only p2 records that finished inside p1's wait, from event receipt to
			// start, on the same monitor and thread.
			compositeQuery.append  ("\tand p2.END_DATE between p1.EVENT_RECEIVED_DATE and p1.START_DATE");
			compositeQuery.append  (" and p2.PROCESS_ELEMENT_PARENT_ID is NULL");
			compositeQuery.append  (" and p2.FILE_ID is NOT NULL");
			// group and order
			compositeQuery.append  (" group by p1.FILE_ID");
			compositeQuery.append  (", p1.THREAD_ID");
			compositeQuery.append  (", p2.FILE_ID");
			// Rows are ordered by file, then thread, then queued-behind file, and the JSON keeps
			// that order.
			compositeQuery.append  (" order by p1.FILE_ID");
			compositeQuery.append  (", p1.THREAD_ID");
			compositeQuery.append  (", p2.FILE_ID");
			
			Util_Logger.debug(logger, compositeQuery.toString());
			
			listCongestionRec= DbManager.selectObjects
			(
				dbConnection,
				compositeQuery.toString(),
				stmt ->
				{
		    		// Filter on the Fileid
					stmt.setString(1, theFileId);
				},
				(rs) ->
				{
					congestionRec rec = new congestionRec();
					rec.FileID		  =	rs.getString	("FILE_ID");
					rec.ThreadID	  =	rs.getInt		("THREAD_ID");
					rec.QueuedBehind  = rs.getString	("QUEUED_BEHIND");
					rec.QueuedBehindFrequency = rs.getInt ("QUEUED_BEHIND_FREQUENCY");
					rec.AvgPriortisationDelaysSecs = rs.getDouble 	("AVG_PRIORITISATION_DELAY_SECS");
					rec.MaxPriortisationDelaysSecs = rs.getDouble 	("MAX_PRIORITISATION_DELAY_SECS");
					return rec;
				}

			);
			
			// calculate the summary congested percentages for each file id
			List<String> sysList = new ArrayList<String>();
			// sysList keeps distinct FileIDs in the order they first appear. Because the query
			// filters on one file id, this usually holds a single entry.
			for (congestionRec sysRec : listCongestionRec)
			{
				if (! sysList.contains(sysRec.FileID))
				{
					sysList.add(sysRec.FileID);
				}
			}
			
			for (String strSysname : sysList)
			{
				int TotalFile = 0;
				// Calculate queued records
				for (congestionRec sysRec : listCongestionRec)
				{
					if (sysRec.FileID.equalsIgnoreCase(strSysname))
					{
						// TotalFile sums the pair counts across every thread for this file, so
						// each row's share is measured against all of its queueing, not just its
						// own thread.
						TotalFile+=sysRec.QueuedBehindFrequency;
					}
				}	
				// calculate congested percentage
				for (congestionRec sysRec : listCongestionRec)
				{
					if (sysRec.FileID.equalsIgnoreCase(strSysname))
					{
						// TotalFile is at least this row's own count of one or more, so there is
						// no division by zero. With frequencies 6, 3 and 1, the shares are 0.6,
						// 0.3 and 0.1, and they always add up to 1 for a file.
						sysRec.CongestedPercent=((double)sysRec.QueuedBehindFrequency)/TotalFile;
					}
				}
			}
			
			// write and return the JSON
			return JsonUtilities.toJson(listCongestionRec);
		}
		finally
		{
			// Free the DB connection
			DbManager.freeDbConnection(dbConnection);
		}
	}

	/************************************************************************
	 * getFileIdCongestionSamples
	 ************************************************************************/

	/**
	 * Gets the most delayed congested transactions of a fileid
	 * <p>
	 * [GET] /api/system/${system}/${application}/${instanceId}/congestion/${FileId}/samples
	 * 
	 * @param theSystem system name
	 * @param theApplication application name
	 * @param theInstallationId optional specific installationID
	 * @param theStartDate start Date
	 * @param theInstanceId specific instance ID
	 * @param theFileId The File Id
	 * @param theNoSamples maximum number of records returned
	 * @return JSON stream
	 * @throws Exception database errors
	 */
	
	@WebGET(AuthContext="system",Action=READ, Path = "${FileId}/samples")
	@WebContent(APPLICATION_JSON)
	public String getFileIdCongestionSamples
	(
		@WebParam(source="system"                          ,mandatory=true ,validatorParam=STR_OBJECT_ID)                                                                        String  theSystem,
		@WebParam(source="application"                     ,mandatory=true ,validatorParam=STR_OBJECT_ID)                                                                        String  theApplication,
		@WebParam(source="instanceId"                      ,mandatory=true ,validatorParam=STR_OBJECT_ID)                                                                        String  theInstanceId,
		@WebParam(source="installationId"                  ,mandatory=false,validatorParam=POSITIVE)                                                                             Integer theInstallationId,
		@WebParam(source="AsAtDate"					       ,mandatory=true ,validatorParam=DATE)                                                                               Date    theStartDate,
		@WebParam(source="FileId"                          ,mandatory=true ,validatorParam=STR_OBJECT_ID)                                                                        String  theFileId,
		@WebParam(source="Samples"                         ,mandatory=false,defaultValue="10",validatorParam=POSITIVE)                                                                              int     theNoSamples
	) throws Exception
	{
		// DB Objects
		Connection							dbConnection = null;           
		List<pdrPerformanceRec> 			listTransactionRec = null;
		
		// Build a list of all pdr_monitor_id sources
		List<pdrMonitorSource> sources = pdrMonitorConfigManager.getInstance().getSources
		(
			theSystem, 
			theApplication, 
			theInstanceId, 
			theInstallationId
		);
		
		Date endDate = Util.dateOffset(theStartDate,1,Calendar.DATE);
		try
		{
			// Get a DB connection
			dbConnection = DbManager.getDbConnection();

			// Get a dbhandler to construct date queries
			DbHandler handler = DbManager.getDbHandler();

			// Build a query to get all highly congested pdrMonitorPerformanceRecs for a fileId
			StringBuilder  compositeQuery = new StringBuilder();
			compositeQuery.append("*");
			compositeQuery.append(" from PDR_MONITOR_PERFORMANCE p1");
			compositeQuery.append(" where p1.PDR_MONITOR_ID in (");
			String separator="";
			for (pdrMonitorSource source : sources)
			{
				compositeQuery.append(separator);
				compositeQuery.append(source.pdr_monitor_id);
				separator=",";
			}
			compositeQuery.append(")");
			compositeQuery.append(" and p1.FILE_ID = ?");
			compositeQuery.append(" and (p1.START_DATE between ");
			compositeQuery.append  (handler.getSqlDate(theStartDate));
			compositeQuery.append(" and ");
			compositeQuery.append  (handler.getSqlDate(endDate));
			compositeQuery.append(")");
			compositeQuery.append(" and p1.PROCESS_ELEMENT_PARENT_ID is NULL");
			compositeQuery.append(" and p1.FILE_ID is NOT NULL");
			// Only find files competing for a thread
			compositeQuery.append(" and exists (");
			compositeQuery.append(" select 1 from PDR_MONITOR_PERFORMANCE p2");
			compositeQuery.append(" where p2.PDR_MONITOR_ID = p1.PDR_MONITOR_ID");
			compositeQuery.append(" and p2.THREAD_ID = p1.THREAD_ID");
			compositeQuery.append(" and p2.PROCESS_ELEMENT_PARENT_ID is NULL");
			compositeQuery.append(" and p2.FILE_ID is NOT NULL");
			// The congestion test is the same one used by getApplicationCongestion, so the samples
			// come from the records counted as congested there.
			compositeQuery.append(" and (p2.END_DATE between p1.EVENT_RECEIVED_DATE and p1.START_DATE)");
			compositeQuery.append(")");
			// The rows are ordered by wait time, longest first, and cut to theNoSamples rows (10
			// by default), so these are the most delayed congested transactions.
			String strQuery = handler.getSqlRowLimited(compositeQuery.toString(), 
					handler.getSqlDateDiffInSecs("p1.EVENT_RECEIVED_DATE","p1.START_DATE")+" desc",
					theNoSamples);
			
			Util_Logger.debug(logger, strQuery);
			
			// The only parameter is the file id; every other value is already part of the query
			// text.
			listTransactionRec= DbManager.selectObjects
			(
				dbConnection,
				pdrPerformanceRec.class,
				null,
				"PDR_MONITOR_PERFORMANCE",
				strQuery,
				stmt ->
				{
		    		// Filter on the Fileid
					stmt.setString(1, theFileId);
				}
			);
			
			// reset each start date through its setter
			for (pdrPerformanceRec perf: listTransactionRec)
			{
				perf.setStartDate(perf.getStartDate());
			}
			
			return JsonUtilities.toJson(listTransactionRec);
		}
		finally
		{
			// Free the DB connection
			DbManager.freeDbConnection(dbConnection);
		}
	}

	/************************************************************************
	 * getFilenameCongestionDetail
	 ************************************************************************/

	/**
	 * Gets transactions delays for a given file name and its thread id
	 * <p>
	 * [GET] /api/system/${system}/${application}/${instanceId}/congestion/detail
	 * 
	 * @param theSystem system name
	 * @param theApplication application name
	 * @param theInstallationId optional specific installationID
	 * @param theStartDate start Date
	 * @param theInstanceId specific instance ID
	 * @param theFilename The File name
	 * @return JSON stream
	 * @throws Exception database errors or no record for the file name
	 */
	
	@WebGET(AuthContext="system",Action=READ, Path = "detail")
	@WebContent(APPLICATION_JSON)
	public String getFilenameCongestionDetail
	(
		@WebParam(source="system"                          ,mandatory=true ,validatorParam=STR_OBJECT_ID)                                                                          String  theSystem,
		@WebParam(source="application"                     ,mandatory=true ,validatorParam=STR_OBJECT_ID)                                                                          String  theApplication,
		@WebParam(source="instanceId"                      ,mandatory=true ,validatorParam=STR_OBJECT_ID)                                                                          String  theInstanceId,
		@WebParam(source="installationId"                  ,mandatory=false,validatorParam=POSITIVE)                                                                               Integer theInstallationId,
		@WebParam(source="AsAtDate"					       ,mandatory=true ,validatorParam=DATE)                                                                                 Date    theStartDate,
		@WebParam(source="Filename"                        ,mandatory=true ,validatorParam=STR_FILENAME)                                                                           String  theFilename
	) throws Exception
	{
		// DB Objects
		Connection							dbConnection = null;           
		
		// Build a list of all pdr_monitor_id sources
		List<pdrMonitorSource> sources = pdrMonitorConfigManager.getInstance().getSources
		(
			theSystem, 
			theApplication, 
			theInstanceId, 
			theInstallationId
		);
		
		// The window is the same one-day window as in the other endpoints.
		Date endDate = Util.dateOffset(theStartDate,1,Calendar.DATE);
		
		try
		{
			// Get a DB connection
			dbConnection = DbManager.getDbConnection();

			// Get a dbhandler to construct date queries
			DbHandler handler = DbManager.getDbHandler();

			// Get the Filename record details
			StringBuilder  compositeQuery = new StringBuilder();
			compositeQuery.append("select p1.*");
			compositeQuery.append(" from");
			compositeQuery.append(" PDR_MONITOR_PERFORMANCE p1");
			compositeQuery.append(" where p1.PDR_MONITOR_ID in (");
			String separator="";
			for (pdrMonitorSource source : sources)
			{
				compositeQuery.append		(separator);
				compositeQuery.append		(source.pdr_monitor_id);
				separator=",";
			}
			compositeQuery.append(")");
			// Matching is by file name, not file id, and with no FILE_ID filter on this first
			// lookup.
			compositeQuery.append(" and p1.FILE_NAME = ?");
			compositeQuery.append  ("\tand p1.START_DATE between ");
			compositeQuery.append  (handler.getSqlDate(theStartDate));
			compositeQuery.append  (" and ");
			compositeQuery.append  (handler.getSqlDate(endDate));
			compositeQuery.append(" and p1.PROCESS_ELEMENT_PARENT_ID is NULL");
			
			Util_Logger.debug(logger, compositeQuery.toString());
			
			List<pdrPerformanceRec> listTransactionRec= DbManager.selectObjects
			(
				dbConnection,
				pdrPerformanceRec.class,
				null,
				"PDR_MONITOR_PERFORMANCE",
				compositeQuery.toString(),
				stmt ->
				{
					// Filter on the Filename
					stmt.setString  (1, theFilename);
				}
			);
			// An unknown file name in the window is reported as an exception rather than as an
			// empty array.
			if (listTransactionRec.size()==0)
			{
				throw new Exception ("Unable to find performance data file filename ["+theFilename+"]");
			}
			
			// find the records on the same thread that ended while the file was queued
			compositeQuery = new StringBuilder();
			compositeQuery.append("select p1.*");
			compositeQuery.append(" from");
			compositeQuery.append(" PDR_MONITOR_PERFORMANCE p1");
			compositeQuery.append(" where p1.PDR_MONITOR_ID = ?");
			compositeQuery.append(" and p1.THREAD_ID = ?");
			// The OR brings back the file's own record or records alongside the ones it
			// overlapped. This holds even outside the time window, as long as they are on the same
			// monitor and thread.
			compositeQuery.append(" and ((p1.END_DATE BETWEEN ? and ?) or (p1.FILE_NAME = ?))");
			compositeQuery.append(" and p1.PROCESS_ELEMENT_PARENT_ID is NULL");
			compositeQuery.append(" and p1.FILE_ID is NOT NULL");
			// The records are ordered by start, so the file sits among its neighbours on the
			// thread in the order they ran.
			compositeQuery.append(" order by p1.START_DATE");
			
			Util_Logger.debug(logger, compositeQuery.toString());
			
			List<pdrPerformanceRec> listThreadRec= DbManager.selectObjects
			(
				dbConnection,
				pdrPerformanceRec.class,
				null,
				"PDR_MONITOR_PERFORMANCE",
				compositeQuery.toString(),
				stmt ->
				{
		    		// Filter on the monitor id and thread id
					stmt.setInt		(1, listTransactionRec.get(0).getPdrMonitorId());
					// Only the first matching record is used. If the name appears more than once
					// in the window, its other monitor ids, threads and times are ignored.
					stmt.setString	(2, listTransactionRec.get(0).getThreadId());
					// end date between the event received date and the end date of the file
					stmt.setTimestamp	(3,new java.sql.Timestamp(listTransactionRec.get(0).getEventReceivedDate().getTime()));
					// The window runs from the file's receipt to its end, not its start, so
					// records that finished while the file itself was running are also returned.
					stmt.setTimestamp	(4,new java.sql.Timestamp(listTransactionRec.get(0).getEndDate().getTime()));
					// Filter on the Filename
					stmt.setString  (5, theFilename);
				}
			);
			
			// reset each start date through its setter
			for (pdrPerformanceRec perf: listThreadRec)
			{
				perf.setStartDate(perf.getStartDate());
			}
			
			return JsonUtilities.toJson(listThreadRec);
		}
		finally
		{
			// Free the DB connection
			DbManager.freeDbConnection(dbConnection);
		}
	}
}
