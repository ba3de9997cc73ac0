package au.com.dranedex.Pdr.Monitor.Collectors;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitorCPU;
import au.com.dorrodor.Common.Threading.threadMonitorCheckInt;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthHMAC;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebHttpResponse;
import au.com.dorrodor.Common.XML.XmlUtilities;
import au.com.dranedex.Pdr.Common.Monitor.pdrLoggerRec;
import au.com.dranedex.Pdr.Common.Monitor.pdrMonitorDataSet;
import au.com.dranedex.Pdr.Common.Monitor.pdrMonitorRec;
import au.com.dranedex.Pdr.Common.Monitor.pdrPerformanceRec;
import au.com.dranedex.Pdr.Monitor.Config.ConfigWrapper;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorDataInterchangePerfSLA;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorServiceStatus;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSystem;

import com.thoughtworks.xstream.XStream;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.Socket;
import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances of this class are used to manage the log polling data collection and insertion into 
 * the RDBMS for a specific source of logging data. The class executes on its own thread, and implements
 * <code>threadMonitorCheckInt</code> to hook into the thread monitoring facilities.
 *
 * The thread polls the source for both logging and performance data.
 *
 * Each thread can be independently stopped.
 *
 * Collection of monitoring data may be "Standard" and "Catchup" modes. Standard mode involves polling
 * for new monitoring data at a set interval. After a number of polls that all return
 * data, the thread will switch into "Catchup" mode. In catchup mode, the thread will poll for new
 * data with a specified wait between each poll cycle (these may be different to catch up faster
 * with a source that is significantly behind). One poll cycle that does not return any data will cause
 * the thread to switch out of "Catchup" and back into "Standard" mode.
 *
 * The mechanism for polling is as follows:
 * (1) The collector makes an HTTP request to the source PDR monitoring agent
 * (2) The monitoring agent returns a 'pdrMonitorDataSet' object, containing a list of monitoring records,
 *     available for transmission.
 * (3) This class handles insertion of the data into the RDBMS. Once data has been successfully
 *     inserted and any errors logged (eg. if the insert fails), the collector will make an HTTP request
 *     to the monitoring agent to "commit" the transaction and advance the 'last transaction' identifier
 *     managed by the agent. If there was an error upstream, this commit request is not called.
 *
 */
public class pdrMonitorCollector implements Runnable, threadMonitorCheckInt {
    private static Logger logger = LoggerFactory.getLogger(pdrMonitorCollector.class);
    /**
     * The number of consecutive polls returning data required to trigger the collector to enter 'catchup' mode
     */
    private static final int PollCyclesToCatchupMode = 3;

    /**
     * Holds a copy of the global configuration
     */
    private ConfigWrapper itsGlobalConfig;

    /**
     * Holds the unique ID for this collector, corresponding to the PDR_MONITOR_ID field in the database
     */
    private int itsConfigId;

    /**
     * Holds the source configuration parameters for this collector
     */
    private volatile pdrMonitorSource itsSourceConfig;
    private pdrMonitorSystem itsSystemConfig;
    
    /**
     * Holds the running status for the collector. This can be toggled by the <code>stop</code> method
     */
    private volatile boolean itsIsRunning;

    /**
     * Holds a link to our HTTP client implementation used for making API calls to the PDR Monitor Agent
     */
    private WebClient itsWebClient;

    /**
     * Holds CPU time used by this thread
     */
    private threadMonitorCPU itsCpuProcessStats;

    /**
     * Holds a counter of the total number of logging records processed by the collector
     */
    private long itsLoggingRowsProcessed;

    /**
     * Holds a counter of the total number of performance records processed by this thread
     */
    private long itsPerformanceRowsProcessed;

    /**
     * Holds the last known active status for polling on the agent API
     */
    private Boolean itsLastActiveStatus;

    /**
     * Holds the date when the last active status was reached
     */
    private Date itsLastActiveStatusDate;

    /**
     * Holds the last known running status for the logging monitoring service
     */
    private Boolean itsLastRunningStatus;

    /**
     * Holds the date when the last running status was reached
     */
    private Date itsLastRunningStatusDate;
    
    private volatile boolean itsHasDatabaseConfig;
    
    /**
     * Creates a new collector instance
     *
     * @param c a copy of the global configuration manager
     * @param theConfigId the unique ID of this collector instance
     *
     */
    public pdrMonitorCollector(ConfigWrapper c,int theConfigId)
    {
        // Until updateSourceConfig runs, itsSourceConfig is null; getName and the other accessors
        // dereference it, so the config load must stay ahead of any use of the source fields.
        super();
        itsGlobalConfig=c;
        itsConfigId=theConfigId;
        itsCpuProcessStats=new threadMonitorCPU(0);
        itsHasDatabaseConfig=false;
        // If the source id is not in the configuration manager, itsSourceConfig stays null and
        // itsHasDatabaseConfig false, so getName, called straight after construction by the
        // manager, would throw.
        updateSourceConfig();
        itsWebClient=pdrMonitorConfigManager.getInstance().createWebClient();
        itsIsRunning=true;
    }

    public int getId() {
        return itsConfigId;
    }
    
    /**
     * Refreshes the configuration for this collector, and for its owning system, from the configuration
     * manager. If the collector configuration has been removed, the collector is paused.
     *
     */
    private synchronized void updateSourceConfig() {
        pdrMonitorConfigManager instance=pdrMonitorConfigManager.getInstance();
        pdrMonitorSource monitorSource=instance.getSource(itsConfigId);
        // A missing source does not stop the thread; it only clears itsHasDatabaseConfig, which
        // makes getCollectorIsActive false so poll cycles are skipped until the source reappears.
        // The previous itsSourceConfig is kept for naming and logging.
        if (monitorSource!=null) {
            itsSourceConfig=monitorSource;
            itsHasDatabaseConfig=true;
            pdrMonitorSystem systemCfg=null;
            try {
                // A null or failing system lookup keeps the previous itsSystemConfig, so a
                // temporary lookup problem does not flip the source to inactive.
                systemCfg=instance.getSystem(itsSourceConfig.System_Id);
                if (systemCfg!=null) {
                    itsSystemConfig=systemCfg;
                }
            } catch (Exception e) {
                Util_Logger.warning(logger,"Unable to refresh system configuration in collector: "+e.getMessage(),e);
            }
        } else {
            itsHasDatabaseConfig=false;
            Util_Logger.warning(logger, "Detected collector configuration has been removed from database, pausing collector");
        }
    }

    /**
     * Retrieves the name identifier for the thread. This is the collector ID prefixed with
     * "COLLECTOR_SOURCE_"
     *
     * @return a string identifier for the collector
     *
     */
    public String getName() {
        return "COLLECTOR_SOURCE_"+itsSourceConfig.pdr_monitor_id;
    }

    /**
     * Reports the running status of this collector
     *
     * This value is true until the collector is stopped, even if the service that the collector is
     * polling is down
     *
     * @return True if the collector thread is running, otherwise false
     *
     */
    public boolean getIsRunning() {
        return itsIsRunning;
    }
    
    public void stop() {
        itsIsRunning=false;
    }
    
    public String getSystem() {
        return itsSourceConfig.System_Id;
    }
    
    public String getApplication() {
        return itsSourceConfig.App_Name;
    }
    
    public boolean getCollectorIsActive() {
        return itsIsRunning && itsHasDatabaseConfig;
    }
    
    protected boolean getSystemIsActive() {
        boolean result=false;
        if (itsSystemConfig!=null) {
            result= Util.intToBoolean(itsSystemConfig.Is_Active);
        }
        return result;
    }
    
    protected boolean getSourceIsEnabled() {
        boolean result=getSystemIsActive();
        if (result && (itsSourceConfig!=null)) {
            result=result && Util.intToBoolean(itsSourceConfig.IsActive);
        }
        return result;
    }
    
    protected boolean getSourceIsRunning() {
        boolean result=false;
        Socket socket=null;
        try {
            // Running means only that a TCP connection to Hostname:Port opens; no request is sent.
            // Any failure, including a refused connection or unknown host, reports false.
            socket=new Socket(itsSourceConfig.Hostname,itsSourceConfig.Port);
            result=true;
            socket.close();
        } catch (Exception e) {
        }
        return result;
    }
            
    public Boolean getLastRunningStatus() {
        return itsLastRunningStatus;
    }

    protected Date getLastRunningStatusDate() {
        return itsLastRunningStatusDate;
    }

    public Boolean getLastActiveStatus() {
        return itsLastActiveStatus;
    }

    protected Date lastActiveStatusDate() {
        return itsLastActiveStatusDate;
    }
    
    protected boolean getIsAutoActive() {
        return Util.intToBoolean(itsSourceConfig.IsAutoActive);
    }
    
    /**
     * Active is the enabled flag, further narrowed by port reachability only when IsAutoActive is
     * set. With IsAutoActive off, an enabled source is polled even if its port is closed.
     */
    private boolean getIsActive() {
        boolean stateChanged=false;
        boolean isRunning=getSourceIsRunning();
        boolean isEnabled=getSourceIsEnabled();
        boolean result=isEnabled;
        if (result&&getIsAutoActive()) {
            result=isRunning;
        }
        boolean logStatusChange=false;
        // The first evaluation logs the initial state but is not counted as a change, so startup
        // does not trigger a collector status report to the manager.
        if (itsLastActiveStatus==null) {
            logStatusChange=true;
        } else if (result!=itsLastActiveStatus) {
            logStatusChange=true;
            stateChanged=true;
        }
        if (logStatusChange) {
            Util_Logger.info(logger,"Detected source at "+itsSourceConfig.Hostname+" on Port "
                           +itsSourceConfig.Port+" is now "
                           +(isEnabled?"ACTIVE":"INACTIVE")+" for monitoring");
            itsLastActiveStatus=result;
            itsLastActiveStatusDate=new Date();
        }
        // Running status is tracked only while enabled, so a disabled source keeps its last
        // recorded running state and date.
        if (isEnabled) {
            logStatusChange=false;
            if (itsLastRunningStatus==null) {
                logStatusChange=true;
            } else if (isRunning!=itsLastRunningStatus) {
                logStatusChange=true;
                stateChanged=true;
            }
            if (logStatusChange) {
                if (!getIsAutoActive()) {
                    Util_Logger.info(logger,"Detected source at "+itsSourceConfig.Hostname+" on Port "
                               +itsSourceConfig.Port+" is now "
                               +(isRunning?"RUNNING":"STOPPED"));
                }
                itsLastRunningStatus=isRunning;
                itsLastRunningStatusDate=new Date();
            }
        }
        // The manager call is synchronized and walks every collector, so it runs on this
        // collector's thread and blocks it until the outage check finishes.
        if (stateChanged) {
            pdrMonitorCollectorManager.getInstance().reportCollectorStatusChange(this.itsSourceConfig.System_Id);
        }
        return result;
    }
    
    /**
     * Updates the cached process statistics for the thread. These are reported by
     * <code>getStatusReport</code>
     *
     */
    private void updateProcessStats() {
        long cpuTime=0;
        ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
        if (tmx.isCurrentThreadCpuTimeSupported()) {
            cpuTime=tmx.getCurrentThreadCpuTime();
        }
        itsCpuProcessStats=new threadMonitorCPU(cpuTime);
    }


    /**
     * Handles inspection of whether a thread is currently available for availability monitoring
     *
     * The threadMonitor facility recognises that some threads may exist for long periods in an inactive
     * state (eg. an archive thread being run daily or weekly), and exempts threads meeting this criteria from
     * have their stop times or idle times monitored
     *
     * @return true if an inactivity timeout is configured for this source
     *
     */
    public boolean getCheckIsAvailable() {
        // The source is looked up again rather than read from itsSourceConfig; if the source has
        // been removed the paused collector is reported as not available.
        pdrMonitorSource source=pdrMonitorConfigManager.getInstance().getSource(itsConfigId);
        return (source!=null)&&(source.InactivityTimeoutSecs>0);
    }

    /**
     * Retrieves the timestamp used for the thread monitoring check
     *
     * @return the time data was last received from this source
     *
     */
    public Date getCheckTimestamp() {
        pdrMonitorSource source=pdrMonitorConfigManager.getInstance().getSource(itsConfigId);
        return (source!=null)?source.LastActive:itsSourceConfig.LastActive;
    }

    /**
     * Some threads are expected to complete in a set period of time. This method retrieves the business
     * time for this thread to complete its logic from start to finish. If this period of time elapses,
     * the thread will be detected to have stalled
     *
     * @return the configured inactivity timeout for this source, in seconds
     *
     */
    public int getCheckBusinessCycleSeconds() {
        pdrMonitorSource source=pdrMonitorConfigManager.getInstance().getSource(itsConfigId);
        return (source!=null)?source.InactivityTimeoutSecs:itsSourceConfig.InactivityTimeoutSecs;
    }

    public String getCheckDescription() {
        return "pdrMonitorCollector";
    }

    public boolean getCheckIsFatal() {
        return true;
    }

    public void resetThread() {

    }
    
    /**
     * Fetches a status report for this thread. This is used by the diagnostics and overall scheduler monitoring.
     *
     * @return the current status of this collector thread
     *
     */
    public threadMonitorStatusItem getStatusReport() {
        threadMonitorStatusItem item=new threadMonitorStatusItem("Thread "+itsSourceConfig.pdr_monitor_id);
        item.addItem("Hostname",itsSourceConfig.Hostname);
        item.addItem("Port",itsSourceConfig.Port);
        item.addItem("Application",itsSourceConfig.App_Name);
        item.addItem("Version",itsSourceConfig.App_Version);
        item.addItem("Performance Rows",itsPerformanceRowsProcessed);
        item.addItem("Logging Rows",itsLoggingRowsProcessed);
        // Building a status report calls getIsActive, which opens a socket and may log, update the
        // cached statuses and notify the manager, so reports have side effects.
        item.addItem("Status",(getIsActive()?"ACTIVE":"INACTIVE"));
        if (itsSourceConfig.LastActive!=null) {
            item.addItem("Last Active",Util.dateToStr(itsSourceConfig.LastActive, "dd/MM/yyyy HH:mm:ss"));
        }
        if (itsCpuProcessStats!=null) {
            synchronized(itsCpuProcessStats) {
                // Zero CPU time covers both no measurement yet and a JVM without thread CPU
                // timing, and in either case the line is omitted.
                if (itsCpuProcessStats.getCPUTime()>0) {
                    item.addItem("CPU time",Long.toString(itsCpuProcessStats.getCPUTime())+" "+itsCpuProcessStats.getCPUTimeValue());
                }
            }
        }
        return item;
    }

    /**
     * This method handles the insertion of a data set retrieved from the agent into the application RDBMS.
     * Before insertion, each monitoring record is linked as follows:
     * - PdrMonitorId -> ID of this collector
     * - TransactionId -> Transaction ID of the data set
     *
     * After insertion, the LastActive date stamp of the source configuration is updated.
     *
     * Depending on the source of the data (eg. performance data, logging data, etc), the mapping
     * of the transferred objects, and the table they are inserted into will vary. However, the ultimate
     * signature of the insert remains the same.
     *
     * @param <T> the type or subclass of <code>pdrMonitorRec</code> being transferred
     * @param mds the <code>DataSet</code> object to be inserted into the database
     * @param theResultType the type of the object being inserted into the database
     * @param theTable the name of the table being inserted into in the RDBMS
     *
     * @throws ApplicationException if an error occurs during the insert
     *
     */
    private<T> void insertData(pdrMonitorDataSet<T> mds, Class<T> theResultType, String theTable)
                                                     throws ApplicationException {
        // Any failure is logged and raised, so the caller does not acknowledge the transaction.
        Connection db=null;
        try {
            /* Force the 'immutable' fields in the monitor records. These override anything that may have
               been set by the agent */
            for (Object currRec : mds.getMonitorRecs()) {
                ((pdrMonitorRec) currRec).setPdrMonitorId(itsSourceConfig.pdr_monitor_id);
                ((pdrMonitorRec) currRec).setTransactionId(mds.getTransactionId());
            }
            db=DbManager.getDbConnection();
            // The insert and the LastActive update share one connection and are committed together
            // by the single commit below.
            DbManager.insertObjects(db,theResultType, null, theTable, mds.getMonitorRecs());
            /* Update the LastActive date stamp of this source */
            /* Copy across the configuration from the configuration manager, to ensure all fields are loaded */
            itsSourceConfig=pdrMonitorConfigManager.getInstance().getSource(itsConfigId);
            itsSourceConfig.LastActive=new Date();
            DbManager.updateObject(db,pdrMonitorSource.class,null,"PDR_MONITOR_SOURCE",itsSourceConfig);
            db.commit();
        } catch(Exception e) {
            Util_Logger.error(logger,"Error inserting logging records: "+e.getMessage(),e);
            return;
        } finally {
            DbManager.freeDbConnection(db);
        }
    }

    /**
     * Fetches a live status stub for this collector
     *
     * @return an object representing the current status from this collector
     * @see pdrMonitorServiceStatus
     */
    public pdrMonitorServiceStatus getServiceStatus() {
        pdrMonitorServiceStatus serviceStatus=new pdrMonitorServiceStatus();
        serviceStatus.InstanceId=itsSourceConfig.Instance_Id;
        serviceStatus.PdrMonitorId=itsSourceConfig.pdr_monitor_id;
        serviceStatus.ServiceName=itsSourceConfig.App_Label;
        serviceStatus.IsRunning=itsLastRunningStatus==null?false:itsLastRunningStatus;
        return serviceStatus;
    }
    
    /**
     * Performs an event cycle for a specified resource URI. This may either be a call to poll for logging
     * status, for performance data, or potentially some other form of data not yet used.
     *
     * The general polling cycle is:
     *
     * >> Perform HTTP GET for the specified resource URI
     * >> If data is returned successfully (code 200)
     *    >> adjust the returned records (performance confidentiality and interval end date, log message length)
     *    >> insert data into RDBMS
     *    >> acknowledge the transaction with the agent
     * >> Any error is logged and the cycle reports no data
     *
     * @param <T> represents the specific implementation type of pdrMonitorRec to use during the polling cycle
     * @param theResourceURI the URI at the agent to perform the HTTP request for
     * @param theAPIKey an authentication key to be used to confirm the Web api request
     * @param theResultType a <code>Class</code> reference to the specific implementation of pdrMonitorRec being transferred
     * @param theTable the name of the table that inserted data should be placed into
     *
     * @return true if data was received from the agent and inserted into the collector RDBMS, else false
     *
     */
    private <T>boolean executePollCycle(String theResourceURI, 
                                                              String theAPIKey,
                                                              Class<T> theResultType, 
                                                              String theTable) {
        Util_Logger.info(logger,"Polling "+itsSourceConfig.Hostname+" for "+theResourceURI+" on Port "+itsSourceConfig.Port);
        boolean result=false;
        try {
            // Example: base URL plus "/api/monitor/" plus "logger" gives the logger feed for the
            // source.
            String targetUrl="/api/monitor/"+theResourceURI;
            targetUrl=itsSourceConfig.getBaseURL()+targetUrl;
            // A fresh HMAC provider is set for each request because the same WebClient is reused
            // for the GET and the receipt POST.
            itsWebClient.setAuthProvider(new WebClientAuthHMAC().setAPIKey(theAPIKey));
            WebHttpResponse httpResult= itsWebClient.doGet(targetUrl, null);
            /* Only process if there was an HTTP data feed at the server */
            if (httpResult.ReturnCode==200) {
                // A 200 with an empty body counts as no data and is not acknowledged.
                if (Util.isBlank(httpResult.Body)) {
                    return result;
                }
                XStream xmlConverter=XmlUtilities.getConverter();
                // XStream is restricted to the data set package, its subpackages and the requested
                // record type before parsing the agent's XML.
                XStream.setupDefaultSecurity(xmlConverter);
                xmlConverter.allowTypesByWildcard(new String[] {pdrMonitorDataSet.class.getPackage().getName()+".**"});
                xmlConverter.allowTypes(new Class[] {pdrMonitorDataSet.class, theResultType});
                xmlConverter.processAnnotations(pdrMonitorDataSet.class);
                xmlConverter.processAnnotations(theResultType);
                pdrMonitorDataSet<T> resultSet=(pdrMonitorDataSet<T>) xmlConverter.fromXML(httpResult.Body);
                Util_Logger.debug(logger,"Received Transaction ID "+resultSet.getTransactionId());
                /* Adjust any performance items for the data that we are inserting */
                if (theResultType==pdrPerformanceRec.class) {
                    for (pdrPerformanceRec currRec : (List<pdrPerformanceRec>)resultSet.getMonitorRecs()) {
                        /* If a confidentiality wasn't set, check the filename */
                        if (Util.isBlank(currRec.getConfidentiality()) && !Util.isBlank(currRec.getFilename())) {
                            // Example: filename "public_x.csv" gets PUBLIC because the prefix
                            // check is case-insensitive; any other non-blank name gets PRIVATE.
                            if (currRec.getFilename().toUpperCase().startsWith("PUBLIC")) {
                                currRec.setConfidentiality("PUBLIC");
                            } else {
                                currRec.setConfidentiality("PRIVATE");
                            }
                        }
                        /* If we have a FileID, then see if this has an SLA configured for the interval end date. This
                           is taken from the filename component at the configured position, separated by underscores */
                        if (currRec.getFileId()!=null) {
                            pdrMonitorDataInterchangePerfSLA perfCfg=pdrMonitorConfigManager.getInstance().getPerfConfig(currRec.getFileId());
                            /* If we got nothing and the FileID ends with _LEGACY, try the configuration without
                               the _LEGACY suffix as a failover for older configurations */
                            if (currRec.getFileId().endsWith("_LEGACY")&&(perfCfg==null)) {
                                // replaceAll removes every "_LEGACY" occurrence, not only the
                                // trailing suffix.
                                String genericKey=currRec.getFileId().replaceAll("_LEGACY","");
                                perfCfg=pdrMonitorConfigManager.getInstance().getPerfConfig(genericKey);
                            }
                            if (perfCfg!=null) {
                                // Example: with IntervalItemInFilename 2, "A_B_202401011230_C"
                                // gives "202401011230", parsed as yyyyMMddHHmm. The bounds check
                                // skips names with too few parts.
                                String[] fileParameters=currRec.getFilename().split("_");
                                if ((fileParameters!=null)&&(fileParameters.length>perfCfg.IntervalItemInFilename)) {
                                    String intervalItem=fileParameters[perfCfg.IntervalItemInFilename];
                                    /* Parse out the interval item with the specified date format */
                                    if (Util.isInteger(intervalItem)) {
                                        try {
                                            currRec.setIntervalEndDate(Util.strToDate(intervalItem, "yyyyMMddHHmm"));
                                        } catch (Exception e) {
                                            /* Quietly ignore the error */
                                        }
                                    }
                                }
                            }
                        }
                    }
                } 
                else if (theResultType==pdrLoggerRec.class) {
                    for (pdrLoggerRec currRec : (List<pdrLoggerRec>) resultSet.getMonitorRecs()) {
                        // Messages over 1000 characters become the first 997 plus "...", exactly
                        // 1000 characters in total.
                        if (!Util.isBlank(currRec.getMessage())&&(currRec.getMessage().length()>1000)) {
                            currRec.setMessage(currRec.getMessage().substring(0, 997)+"...");
                        }
                    }
                }
                /* Do any insert of the resulting data into the RDBMS */
                if (!resultSet.getMonitorRecs().isEmpty()) {
                    /* Insert into RDBMS */
                    insertData(resultSet,theResultType,theTable);
                    if (theResultType==pdrPerformanceRec.class) {
                        itsPerformanceRowsProcessed+=resultSet.getMonitorRecs().size();
                        /* Record the lodgement of performance data against the actual monitoring source */
                        for (pdrPerformanceRec currEvent : (List<pdrPerformanceRec>)resultSet.getMonitorRecs()) {
                            pdrMonitorConfigManager.getInstance().addPerfFileEvent(itsConfigId, currEvent.getFileId());
                        }
                    } else {
                        itsLoggingRowsProcessed+=resultSet.getMonitorRecs().size();
                    }
                    result=true;
                }
                /* Acknowledge the receipt of the transaction with the agent once insert is successful */
                String postUrl=itsSourceConfig.getBaseURL()+"/api/monitor/receipt";
                itsWebClient.setAuthProvider(new WebClientAuthHMAC().setAPIKey(theAPIKey));
                WebHttpResponse receiptResult=itsWebClient.doPost(postUrl, null, WebContent.MediaType.TEXT_PLAIN, resultSet.getTransactionId());
                if (receiptResult.ReturnCode==200) {
                    Util_Logger.info(logger,"Successfully processsed TransactionId "+resultSet.getTransactionId()+" from "+targetUrl);
                } else {
                    Util_Logger.warning(logger,"Detected error acknowledeging TransactionId " 
                                                    +resultSet.getTransactionId()+" from "+targetUrl
                                                    +", response code is "+receiptResult.ReturnCode);
                }
            } else {
                Util_Logger.error(logger,"Detected error retrieving performance data from "+targetUrl
                                           +", response code is "+httpResult.ReturnCode);
            }
        } catch (Exception e) {
            // Errors are caught here, so the caller's catch blocks and their failed flag are not
            // reached through this method.
            Util_Logger.errorNoRaise(logger,"Error polling data from "+itsSourceConfig.Hostname+" for "+theResourceURI+": "+e.getMessage(),e);
        }
        return result;
    }
    
    /**
     * Executes the webservice polling cycles on the thread. The overall logic of the thread is:
     *
     * >> Call executePollCycle for the pdrLoggerRec implementation
     * >> Call executePollCycle for the pdrPerformanceRec implementation
     * >> Update process stats for the thread
     * >>> Thread is available for thread monitoring execution at this stage
     * >> Wait on configured sleep interval
     * >>> If standard mode, sleep on: StandardModeSecs
     * >>> If catchup mode, sleep on: CatchupModeSecs
     * >>> Enter Catchup Mode when: PollCyclesToCatchupMode consecutive polls have returned data
     * >>> Immediately exit catchup mode if a poll fails to return data (eg. no logging available from agent)
     * >>> If a poll fails, sleep on FailWaitSecs
     * >> Refresh the source configuration
     *
     */
    public void run() {
        Util_Logger.info(logger,"Initiated thread "+getId()+" collecting from host : "+itsSourceConfig.Hostname+" on port "+itsSourceConfig.Port);

        int countPollCycles=0;
        // Mode is tracked by comparing sleepWaitTime with the configured seconds; if
        // StandardModeSecs equals CatchupModeSecs, entering and leaving catchup never log.
        int sleepWaitTime=itsGlobalConfig.Monitor.Polling.StandardModeSecs;

        while (getIsRunning()) {
            boolean pollSuccess=false;
            boolean failed=false;
            if (getIsActive()&&getCollectorIsActive()) {
                /* Connect and poll for the agent for logging data */
                try {
                    pollSuccess=executePollCycle("logger",itsSourceConfig.API_Key,pdrLoggerRec.class,"PDR_MONITOR_LOG_MESSAGES");
                } catch (Exception e) {
                    Util_Logger.errorNoRaise(logger,"Error performing poll cycle for log data: "+e.getMessage(),e);
                    failed=true;
                }
                /* Connect and poll for the agent for performance data */
                try {
                    // The performance poll is placed before "||" so it always runs even when the
                    // logger poll already returned data.
                    pollSuccess=executePollCycle("performance",itsSourceConfig.API_Key,pdrPerformanceRec.class,"PDR_MONITOR_PERFORMANCE")||pollSuccess;
                } catch (Exception e) {
                    Util_Logger.errorNoRaise(logger,"Error performing poll cycle for performance data: "+e.getMessage(),e);
                    failed=true;
                }
                
                /* Handle the polling cycle logic */
                if (pollSuccess) {
                    // Example: with the threshold of 3, the third consecutive cycle with data
                    // switches to CatchupModeSecs; one empty cycle resets the count and returns to
                    // StandardModeSecs.
                    countPollCycles++;
                    /* If we have met the threshold for a catchup, switch to CatchupModeSecs */
                    if ((countPollCycles>=PollCyclesToCatchupMode)&&(sleepWaitTime==itsGlobalConfig.Monitor.Polling.StandardModeSecs)) {
                        sleepWaitTime=itsGlobalConfig.Monitor.Polling.CatchupModeSecs;
                        Util_Logger.info(logger,"Entering catchup mode");
                    }
                } else {
                    /* The cycle is broken, so restart the count */
                    countPollCycles=0;
                    /* If we were in CatchupMode, switch out */
                    if (sleepWaitTime==itsGlobalConfig.Monitor.Polling.CatchupModeSecs) {
                        sleepWaitTime=itsGlobalConfig.Monitor.Polling.StandardModeSecs;
                        Util_Logger.info(logger,"Leaving catchup mode");
                    }
                }
            } else {
                Util_Logger.debug(logger,"Collector thread is now inactive, skipping poll cycle");
            }
            
            /* Update any process stats */
            try {
                updateProcessStats();
                // An interrupt or bad value ends the sleep early and is ignored, so the loop
                // continues until stop clears itsIsRunning.
                Thread.sleep((failed?itsGlobalConfig.Monitor.Polling.FailWaitSecs:sleepWaitTime)*1000);
            } catch (Exception e) {
            }
            // Config is refreshed after sleeping, so a removed or disabled source takes effect on
            // the next cycle.
            updateSourceConfig();
        }
    }
}
