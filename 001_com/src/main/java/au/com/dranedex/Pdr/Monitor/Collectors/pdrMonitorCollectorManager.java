package au.com.dranedex.Pdr.Monitor.Collectors;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitor;
import au.com.dranedex.Pdr.Monitor.Config.ConfigWrapper;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This collections of methods manages the creation and lifecycle for log collector threads.
 * Collector threads are started for active sources in the source configuration.
 *
 */
public class pdrMonitorCollectorManager implements Runnable {
    private static Logger logger = LoggerFactory.getLogger(pdrMonitorCollectorManager.class);
    
    private ConfigWrapper itsGlobalConfig;
    
    /**
     * Holds the collection of current collector threads. 
     *
     */
    private Map<Integer,pdrMonitorCollector> itsSources;

    private volatile boolean itsIsRunning;
    
    /* Private constructor to prevent direct instantiation */
    private pdrMonitorCollectorManager() {
        super();
        itsSources=new HashMap<>();
        itsIsRunning=true;
    }

    /**
     * Implements a lazy loading pattern for instantiating the single controller
     *
     */
    private static class SingletonHolder {
        /**
         * The holder class is loaded on the first getInstance call, and class initialisation makes
         * creation thread-safe without explicit locking.
         */
        private static pdrMonitorCollectorManager instance=new pdrMonitorCollectorManager();
    }

    public static pdrMonitorCollectorManager getInstance() {
        return SingletonHolder.instance;
    }
    
    public pdrMonitorCollector getHandler(int theId) throws Exception {
        pdrMonitorCollector result=itsSources.get(theId);
        if (result==null) 
            throw new Exception("Invalid pdrMonitor handler ID " + theId);
        return result;
    }
    
    public Collection<pdrMonitorCollector> getHandlers() {
        // This is a live view of the map, not a copy, so it reflects later additions.
        return itsSources.values();
    }
    
    public void configure(ConfigWrapper c) {
        itsGlobalConfig=c;
    }
    
    @SuppressFBWarnings(value="SWL_SLEEP_WITH_LOCK_HELD",justification="Intentional staged start to collector threads")
    public synchronized void startCollectors() {
        pdrMonitorConfigManager configMgr=pdrMonitorConfigManager.getInstance();
        threadMonitor threadMon=threadMonitor.getInstance();
        
        /* Create a thread for any configured source that doesn't have one yet */
        for (pdrMonitorSource curr : configMgr.getSources()) {
            /* Check if the owning system is active ; if any problem, treat as inactive */
            boolean systemIsActive=false;
            // A missing system makes getSystem return null or throw, and either way the source is
            // treated as inactive.
            try {
                systemIsActive= Util.intToBoolean(configMgr.getSystem(curr.System_Id).Is_Active);
            } catch (Exception e) {
                /* Do nothing */
            }
            
            /* If the database entry is active, and system is active, and we don't currently have a thread in place, create one */
            if (Util.intToBoolean(curr.IsActive)&&
                systemIsActive&&
                !itsSources.containsKey(curr.pdr_monitor_id)) {
                pdrMonitorCollector newHandler=new pdrMonitorCollector(configMgr.getConfig(),curr.pdr_monitor_id);
                // The collector is registered with the thread monitor, which runs it, before it is
                // added to the map. A thread reporting a status change early may therefore not see
                // itself in the map.
                threadMon.addThreadManaged(newHandler, newHandler.getName(), true);
                itsSources.put(newHandler.getId(),newHandler);
                /* Sleep to stagger thread starts; we know there is a lock on itsSources, so will stagger */
                try {
                    // The lock is held during the sleep, so checkActiveCollectors calls wait about
                    // one second per new collector.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    /* Do nothing as we've had an interrupt */
                }
            }
        }
    }
    
    public boolean getIsRunning() {
        return itsIsRunning;
    }
    
    public void stop() {
        itsIsRunning=false;
        for (pdrMonitorCollector curr : getHandlers()) {
            curr.stop();
        }
    }
    
    /**
     * The system id is ignored; every change triggers a full check of all systems.
     */
    public void reportCollectorStatusChange(String theSystemId) {
        checkActiveCollectors();
    }
    
    public synchronized void checkActiveCollectors() {
        if (itsIsRunning) {
            class systemStatus {
                public String SystemId;
                public String ApplicationName;
                public int NoCollectors;
                public int NoRunningCollectors;
                public boolean IncompleteStatus;
                public Date LastRunningStatusDate;
            }
            Map<String,systemStatus> itsSystemStatus=new HashMap<>();
            
            for(pdrMonitorCollector currCollector : itsSources.values()) {
                // Collectors are grouped by system id and application name, so instances of one
                // application on one system are judged together.
                if (currCollector.getSystemIsActive()) {
                    /* Get the summary entry if exists, or else create one */
                    String systemKey=currCollector.getSystem()+":"+currCollector.getApplication();
                    systemStatus summaryEntry=itsSystemStatus.get(systemKey);
                    if (summaryEntry==null) {
                        summaryEntry=new systemStatus();
                        summaryEntry.SystemId=currCollector.getSystem();
                        summaryEntry.ApplicationName=currCollector.getApplication();
                        summaryEntry.IncompleteStatus=false;
                        itsSystemStatus.put(systemKey, summaryEntry);
                    }
                    /* Update the summary entry */
                    if (currCollector.getSourceIsEnabled()&&currCollector.getCollectorIsActive()) {
                        summaryEntry.NoCollectors++;
                        if (currCollector.getLastRunningStatus()!=null) {
                            if (currCollector.getLastRunningStatus()) {
                                summaryEntry.NoRunningCollectors++;
                            }
                            if (summaryEntry.LastRunningStatusDate==null) {
                                summaryEntry.LastRunningStatusDate=currCollector.getLastRunningStatusDate();
                            } else {
                                // Once LastRunningStatus is non-null its date is also set by
                                // getIsActive, so this comparison does not see a null date.
                                if (currCollector.getLastRunningStatusDate().after(summaryEntry.LastRunningStatusDate)) {
                                    summaryEntry.LastRunningStatusDate=currCollector.getLastRunningStatusDate();
                                }
                            }
                        } else {
                            // If any counted collector has not yet probed its source, the whole
                            // group is skipped to avoid a false outage at startup.
                            summaryEntry.IncompleteStatus=true;
                        }
                    }
                }
            }

            /* Logically determine the overall status */
            boolean changeDetected=false;
            for(systemStatus target : itsSystemStatus.values()) {
                if (!target.IncompleteStatus) {
                    if (target.NoCollectors==0) {
                        Util_Logger.errorNoRaise(logger,"Detected service outage on active system [" + target.SystemId +"] for application ["+target.ApplicationName+  "]. No active applications are configured");
                        changeDetected=true;
                    } else if (target.NoRunningCollectors==0) {
                        Util_Logger.errorNoRaise(logger,"Detected service outage on active system [" + target.SystemId 
                                                        +"] for application ["+target.ApplicationName 
                                                        + "]. All ["+target.NoCollectors
                                                        + "] application instances are stopped since "+Util.dateToStr(target.LastRunningStatusDate,"dd/MM/yyyy HH:mm:ss"));
                        changeDetected=true;
                    }
                }
            }
            // Outages are logged again on every check while they last, not only when they begin.
            if (!changeDetected) {
                Util_Logger.info(logger, "No application service outages detected");
            }
        }
    }
        
    /**
     * Implementation of the <code>Runnable</code> interface.
     *
     * Until stopped, waits for the configured collector check interval and then checks the
     * collectors of each active system for service outages.
     */
    public void run() {
        Util_Logger.info(logger, "Starting service management monitoring");
        while (getIsRunning()) {
            try {
                // Config must be set through configure before run, or this dereferences null; the
                // check runs after each sleep, so the first one comes a full interval after start.
                Thread.sleep(itsGlobalConfig.Monitor.Polling.CollectorCheckSecs*1000);
            } catch (Exception e2) {
                /* Do nothing */
            }
            /* Regardless of whether we have any change in the system config, run a check for active collectors */
            checkActiveCollectors();
        }
    }
}
