/*
 * Polls one configured source over HTTP for logger and performance records, stores them in the
 * database and acknowledges each batch back to the source. run loops until stop clears the running
 * flag. On each pass where the source and its system are active, executePollCycle fetches XML,
 * parses it with XStream and adjusts fields. insertData then stores the set and updates
 * LastActive, and the transaction id is posted to the receipt endpoint. The sleep shortens to
 * catch-up mode after consecutive passes with data, and source and system config are reloaded
 * after every sleep.
 */
package au.com.dranedex.Pdr.Monitor.Collectors;

import au.com.dranedex.Pdr.Common.pdrLoggerRec;
import au.com.dranedex.Pdr.Common.pdrMonitorDataSet;
import au.com.dranedex.Pdr.Common.pdrMonitorRec;
import au.com.dranedex.Pdr.Common.pdrPerformanceRec;
import au.com.dranedex.Pdr.Monitor.Config.ConfigWrapper;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorDataInterchangePerfSLA;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSystem;
import au.com.dranedex.Util.ApplicationException;
import au.com.dranedex.Util.DbManager;
import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.Util_Logger;
import au.com.dranedex.Util.WebClient;
import au.com.dranedex.Util.WebContent;
import au.com.dranedex.Util.WebHttpResponse;
import au.com.dranedex.Util.XmlUtilities;
import au.com.dranedex.Util.threadMonitorCPU;
import au.com.dranedex.Util.threadMonitorCheckInt;
import au.com.dranedex.Util.threadMonitorStatusItem;

import com.thoughtworks.xstream.XStream;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.URL;
import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrMonitorCollector implements Runnable,threadMonitorCheckInt {
	
	private static Logger logger = LoggerFactory.getLogger(pdrMonitorCollector.class);
	/**
	 * Number of consecutive passes that must fetch records before run switches from the standard
	 * to the catch-up polling interval.
	 */
	private static final int PollCyclesToCatchupMode = 3;
	
	private ConfigWrapper itsGlobalConfig;
	/**
	 * Key used to reload this collector's source from the configuration manager; the cached source
	 * and system objects are replaced from it, not edited, except for LastActive in insertData.
	 */
	private int itsConfigId;
	private pdrMonitorSource itsSourceConfig;
	private pdrMonitorSystem itsSystemConfig;
	private boolean itsIsRunning;
	private WebClient itsWebClient;
	private threadMonitorCPU itsCpuProcessStats;
	/**
	 * Running totals shown by getStatusReport, incremented only in executePollCycle after a
	 * non-empty set is passed to insertData.
	 */
	private long itsLoggingRowsProcessed;
	private long itsPerformanceRowsProcessed;
	
	/**
	 * Constructor
	 * @param theConfigId The configuration ID
	 * 
	 * Note that this is a proxy for the configuration and is used to
	 * load the up to date configuration whenever it is required.
	 */
	public pdrMonitorCollector(ConfigWrapper theGlobalConfig,int theConfigId) {
		itsGlobalConfig = theGlobalConfig;
		itsConfigId = theConfigId;
		itsCpuProcessStats = new threadMonitorCPU(0);
		// Loaded in the constructor because the manager calls getName, which reads pdr_monitor_id
		// from the source, before the thread starts.
		updateSourceConfig();
		itsWebClient = pdrMonitorConfigManager.getInstance().createWebClient();
		itsIsRunning = true;
	}
	
	public Integer getId() {
		return itsConfigId;
	}

	/**
	 * Replaces the source with the latest copy from the configuration manager, and also the system
	 * when the source's System_Id resolves. A failed or null system lookup keeps the previously
	 * loaded system, so getIsActive goes on using it.
	 */
	private synchronized void updateSourceConfig() {
		//Load latest configuration infomation
		pdrMonitorConfigManager configMgr = pdrMonitorConfigManager.getInstance();
		if (itsSourceConfig==null) {
			itsSourceConfig = configMgr.getSource(itsConfigId);			
		}
		else {
			synchronized (itsSourceConfig) {
				itsSourceConfig = configMgr.getSource(itsConfigId);			
			}			
		}
		//Also load the system config if one exists
		pdrMonitorSystem system = null;
		try {
			// Any exception here, including one from a null source, is swallowed and leaves system
			// null.
			system = configMgr.getSystem(itsSourceConfig.System_Id);
		}catch (Exception ex) {
			
		}
		if (system!=null) {
			//Update system config.
			if (itsSystemConfig==null) {
				itsSystemConfig = system;
			}
			else {
				synchronized (itsSystemConfig) {
					itsSystemConfig = system;
				}			
			}				
		}
	}
	
	public String getName() {
		return "COLLECTOR_SOURCE_" + itsSourceConfig.pdr_monitor_id;			
	}	
	
	/**
	 * @return the itsIsRunning
	 */
	public boolean getIsRunning() {
		return itsIsRunning;
	}
	
	/**
	 * Generate a base url for internal use.
	 */
	public String getBaseURL() {
		return "http://" + itsSourceConfig.Hostname + ":" + itsSourceConfig.Port; 
	}
	
	public void stop() {
		itsIsRunning = false;
	}	
	
	/**
	 * True only when the source's IsActive flag is set and, if a system has been loaded, its
	 * Is_Active flag is set too. With no source it is false whatever the system says. E.g. source
	 * flag 1 with no system gives true; source 1 with system 0 gives false.
	 */
	private boolean getIsActive() {
		boolean result = false;
		if (itsSourceConfig!=null) {
			 result = Util.intToBoolean(itsSourceConfig.IsActive);			
		}
		if (itsSystemConfig!=null) {
			result = result && Util.intToBoolean(itsSystemConfig.Is_Active);
		}
		return result;
	}
	
	/**
	 * Samples the calling thread's CPU time, so it reflects the collector thread when called from
	 * run; where the JVM cannot time threads it records zero.
	 */
	private void updateProcessStats() {
		long cpu_Time = 0;
		ThreadMXBean bean = ManagementFactory.getThreadMXBean( );
		// Check if CPU time measurement is supported.
	    if( bean.isCurrentThreadCpuTimeSupported( ) ) {
	    	cpu_Time = bean.getCurrentThreadCpuTime();
	    }	
	    itsCpuProcessStats = new threadMonitorCPU(cpu_Time);
	}	
	
	//interface methods
	@Override
	public boolean getCheckIsAvailable() {
		// Reads a fresh source rather than the cached field, so monitoring is on only while the
		// current configuration has a positive InactivityTimeoutSecs.
		pdrMonitorSource source = pdrMonitorConfigManager.getInstance().getSource(itsConfigId);
		return (source != null) && (source.InactivityTimeoutSecs > 0);
	}

	@Override
	public Date getCheckTimestamp() {
		// LastActive is set by insertData after each stored batch, so the monitor sees the time of
		// the last insert attempt that reached that step.
		pdrMonitorSource source = pdrMonitorConfigManager.getInstance().getSource(itsConfigId);
		return (source != null) ? source.LastActive : null;
	}

	@Override
	public int getCheckBusinessCycleSeconds() {
		pdrMonitorSource source = pdrMonitorConfigManager.getInstance().getSource(itsConfigId);
		return (source != null) ? source.InactivityTimeoutSecs : 0;
	}

	@Override
	public String getCheckDescription() {
		return "pdrMonitorCollector";		
	}
	
	@Override
	public boolean getCheckIsFatal() {
		return true;
	}	
	
	@Override 
	public void resetThread() {
		//Nothing to do.		
	}	
	
	@Override
	public threadMonitorStatusItem getStatusReport() {
		// Reads the cached source, which the collector thread replaces in insertData and
		// updateSourceConfig.
		threadMonitorStatusItem result = new threadMonitorStatusItem("Thread " + itsSourceConfig.pdr_monitor_id);
		result.addItem("Hostname", itsSourceConfig.Hostname);	
		result.addItem("Port", itsSourceConfig.Port);
		result.addItem("Application", itsSourceConfig.App_Name);
		result.addItem("Version", itsSourceConfig.App_Version);
		result.addItem("Performance Rows", itsPerformanceRowsProcessed);
		result.addItem("Logging Rows", itsLoggingRowsProcessed);
		result.addItem("Status",  getIsActive() ? "ACTIVE" : "INACTIVE");
		if (itsSourceConfig.LastActive!=null) {
			result.addItem("Last Active", Util.dateToStr(itsSourceConfig.LastActive, "dd/MM/yyyy HH:mm:ss"));
		}
		if (itsCpuProcessStats != null) {
			synchronized(itsCpuProcessStats) {
				if (itsCpuProcessStats.getCPUTime() > 0) {
					result.addItem("CPU time", (Long.toString(itsCpuProcessStats.getCPUTime()) + " " + itsCpuProcessStats.getCPUTimeValue()));				
				}				
			}
		}			
		return result;			
	}
	
	
	/**
	 * Stamps every record with this source's id and the batch's transaction id, then inserts them
	 * all on one connection. It then reloads the source, sets LastActive to now and saves it, with
	 * one commit after both the insert and the update. Failures are logged here and not thrown to
	 * the caller, and the connection is freed in every case.
	 */
	private <T> void insertData(pdrMonitorDataSet<T> theRecs,Class<T> theClass,String theTableName) throws ApplicationException {
		Connection conn = null;
		try {
			//Update the records coming back, then loop insert them into
			//the database.
			for(Object rec : theRecs.getMonitorRecs()) {
				((pdrMonitorRec) rec).setPdrMonitorId(itsSourceConfig.pdr_monitor_id);
				((pdrMonitorRec) rec).setTransactionId(theRecs.getTransactionId());
			}
			//Insert the recs.
			conn = DbManager.getDbConnection();			
			DbManager.insertObjects(conn, theClass, null, theTableName, theRecs.getMonitorRecs());
			//Update the source information after the insert, reloading it first
			//to pick up any changes made externally in the meantime.
			itsSourceConfig = pdrMonitorConfigManager.getInstance().getSource(itsConfigId);			
			itsSourceConfig.LastActive = new Date();
			DbManager.updateObject(conn, pdrMonitorSource.class, null, "PDR_MONITOR_SOURCE", itsSourceConfig);
			conn.commit();		
		}catch (Exception ex) {
			Util_Logger.error(logger, "Error inserting logging records: " + ex.getMessage(), ex);
		}finally {
			DbManager.freeDbConnection(conn);
		}
	}
	
	/**
	 * Fetches one data type from GET /api/monitor/<type>, parses the XML body into a data set of
	 * theClass and adjusts fields per record type. Non-empty sets are stored, then the set's
	 * transaction id is posted to /api/monitor/receipt. It returns true only when parsed records
	 * were passed to insertData. A non-200 reply, a blank body or an empty set returns false, and
	 * exceptions are logged and also give false.
	 */
	@SuppressWarnings("unchecked")
	private <T> boolean executePollCycle(String theDataType,String theAPIKey,Class<T> theClass,String theTableName) {
		Util_Logger.info(logger, "Polling " + itsSourceConfig.Hostname + " for " + theDataType + " on Port " + itsSourceConfig.Port);
		boolean recsFetched = false;			
		try {
			URL strURL = new URL(getBaseURL() + "/api/monitor/" + theDataType);
			WebHttpResponse response = itsWebClient.doGet(strURL,theAPIKey);
			if (response.ReturnCode==200) {
				//Parse and store, then reply back to source to confirm receipt.
				//The reply back is sent after the records are committed to the
				//database.
				if (!Util.isBlank(response.Body)) {
					pdrMonitorDataSet<T> monitorResponse = new pdrMonitorDataSet<T>();
					//Parse the input
					XStream converter = XmlUtilities.getConverter();
					// Both the wrapper and the record class are registered so the XStream
					// annotations of each apply before parsing.
					converter.processAnnotations(pdrMonitorDataSet.class);
					converter.processAnnotations(theClass);
					monitorResponse = (pdrMonitorDataSet) converter.fromXML(response.Body);
					//Perform some massaging
					if (theClass==pdrPerformanceRec.class) {
						// A blank confidentiality is derived from a non-blank filename: a name
						// starting with PUBLIC in any case, such as public_a.csv, becomes PUBLIC,
						// and any other, such as data_a.csv, becomes PRIVATE.
						for(pdrPerformanceRec rec : (List<pdrPerformanceRec>)monitorResponse.getMonitorRecs()) {
							//Compute confidentiality flag
							if (Util.isBlank(rec.getConfidentiality()) && !Util.isBlank(rec.getFilename())){
								if (rec.getFilename().toUpperCase().startsWith("PUBLIC")) {
									rec.setConfidentiality("PUBLIC");									
								}
								else {
									rec.setConfidentiality("PRIVATE");	
								}							
							}
							//Generate the the end timestamp from the filename if permitted
							pdrMonitorDataInterchangePerfSLA perfRec = pdrMonitorConfigManager.getInstance().getPerfConfig(rec.getFileId());
							if (perfRec!=null) {
								// The filename is split on underscores, and the token at the
								// configured index must be an integer before it is parsed as
								// yyyyMMddHHmm. E.g. with index 1, a name A_<digits>_B uses the
								// middle token. A token that does not parse leaves the interval
								// end unset.
								String[] parts = rec.getFilename().split("_");
								if (parts!=null && parts.length > perfRec.IntervalItemInFilename) {
									String intvlItem = parts[perfRec.IntervalItemInFilename];								
									if (Util.isInteger(intvlItem)) {
										try {
											Date intervalEnd = Util.strToDate(intvlItem, "yyyyMMddHHmm");
											rec.setIntervalEndDate(intervalEnd);
										}catch (Exception ex) {
											//Nothing to do here.
										}
									}
								}					
							}
						}											
					}
					else if (theClass==pdrLoggerRec.class) {
						for(pdrLoggerRec rec : (List<pdrLoggerRec>)monitorResponse.getMonitorRecs()) {
							// Messages over 1000 characters keep their first 997 characters plus
							// three dots, so a 1500-character message is stored as exactly 1000.
							if ((!Util.isBlank(rec.getMessage())) && (rec.getMessage().length() > 1000)) {
								rec.setMessage(rec.getMessage().substring(0,997) + "...");
							}
						}
					}
					//Insert the records if we got any
					if (!monitorResponse.getMonitorRecs().isEmpty()) {
						insertData(monitorResponse,theClass,theTableName);
						// Performance rows also raise one file event per record, after the insert;
						// any other type counts toward the logging total.
						if (theClass==pdrPerformanceRec.class) {
							//Take a summary and use to raise an event.
							itsPerformanceRowsProcessed+=monitorResponse.getMonitorRecs().size();
							for(pdrPerformanceRec rec : (List<pdrPerformanceRec>)monitorResponse.getMonitorRecs()) {
								pdrMonitorConfigManager.getInstance().addPerfFileEvent(itsConfigId, rec.getFileId());			
							}
						} else {
							itsLoggingRowsProcessed+=monitorResponse.getMonitorRecs().size();
						}
						recsFetched = true;
					}
					//Return the transaction Id to the source to acknowledge the processed records.
					URL strReplyURL = new URL("http://" + itsSourceConfig.Hostname + ":" + itsSourceConfig.Port + "/api/monitor/receipt");
					// Sent whenever the body was non-blank, even when the set held no records, and
					// after insertData has returned.
					WebHttpResponse replyResponse = itsWebClient.doPost(strReplyURL, theAPIKey, WebContent.MediaType.TEXT_PLAIN, monitorResponse.getTransactionId());					
					if (replyResponse.ReturnCode==200) {
						Util_Logger.info(logger, "Successfully processsed TransactionId " + monitorResponse.getTransactionId() + " from " + strURL);						
					}
					else {
						Util_Logger.warning(logger, "Detected error acknowledeging TransactionId " + monitorResponse.getTransactionId() + " from " + strURL 
								+ ", response code is " + replyResponse.ReturnCode);										
					}				
				}
			}
			else {
				Util_Logger.error(logger,"Detected error retrieving performance data from " + strURL 
						+ ", response code is " + response.ReturnCode);				
			}
		}catch (Exception ex) {
			Util_Logger.errorNoRaise(logger, "Error polling data from " + itsSourceConfig.Hostname + " for " + theDataType + ": " + ex.getMessage(), ex); 
		}		
		return recsFetched;				
	}	
	

	@Override
	public void run() {
		Util_Logger.info(logger, "Initiated thread " + getId() + " collecting from host : " + itsSourceConfig.Hostname + " on port " + itsSourceConfig.Port);
		int numCyclesWithData = 0;
		// Modes are told apart by comparing currentPollSeconds with the configured values, so if
		// StandardModeSecs equals CatchupModeSecs the switch changes nothing.
		int currentPollSeconds = itsGlobalConfig.Monitor.Polling.StandardModeSecs;
		while (this.getIsRunning()) {	
			//Poll from remote system, if it is marked as Active. 
			boolean recsFetched = false;
			boolean errorOccurred = false;
			if (this.getIsActive()) {
				try {
					//Loop back out to Harness and get logger records
					recsFetched = executePollCycle("logger",itsSourceConfig.API_Key,pdrLoggerRec.class,"PDR_MONITOR_LOG_MESSAGES");	
				}catch (Exception ex) {
					Util_Logger.errorNoRaise(logger, "Error performing poll cycle for log data: " + ex.getMessage(), ex);
					errorOccurred = true;
				}
				try {
					//Get performance records
					recsFetched = executePollCycle("performance",itsSourceConfig.API_Key,pdrPerformanceRec.class,"PDR_MONITOR_PERFORMANCE") || recsFetched;	
				}catch (Exception ex) {
					Util_Logger.errorNoRaise(logger, "Error performing poll cycle for performance data: " + ex.getMessage(), ex);
					errorOccurred = true;
				}				
				//Switch to catchup mode after consecutive cycles with data,
				//and back to standard mode once a cycle returns nothing.
				if (recsFetched) {
					// E.g. the third consecutive pass with data switches to catch-up. The counter
					// keeps growing after that, and the first active pass with no data resets it
					// and restores standard mode.
					numCyclesWithData++;
					if (numCyclesWithData >= PollCyclesToCatchupMode) {
						if (currentPollSeconds == itsGlobalConfig.Monitor.Polling.StandardModeSecs) {
							currentPollSeconds = itsGlobalConfig.Monitor.Polling.CatchupModeSecs;
							Util_Logger.info(logger, "Entering catchup mode");							
						}
					}
				}
				else {
					numCyclesWithData = 0;
					if (currentPollSeconds == itsGlobalConfig.Monitor.Polling.CatchupModeSecs) {
						currentPollSeconds = itsGlobalConfig.Monitor.Polling.StandardModeSecs;
						Util_Logger.info(logger, "Leaving catchup mode");						
					}
				}					
			}
			else {
				Util_Logger.debug(logger, "Collector thread is now inactive, skipping poll cycle");
			}
			//Update process stats whilst sleeping
			try {
				updateProcessStats();
				// A pass in which run caught an exception sleeps FailWaitSecs instead of the
				// current interval. An interruption only ends the sleep early.
				Thread.sleep((errorOccurred ? itsGlobalConfig.Monitor.Polling.FailWaitSecs : currentPollSeconds) * 1000);
			}catch (Exception ex) {
				//Nothing to do as we'll just loop back out from here.
			}
			// Reloading after every sleep lets activation changes and new host, port or key values
			// take effect on the next pass, including while the collector is inactive.
			updateSourceConfig();
		}		
	}

}
