/*
 * Keeps one process-wide registry of collectors keyed by source id. It starts a daemon thread for
 * each source whose own flag and whose system's flag are both active. startCollectors skips ids
 * already registered, so a later call launches only sources added or activated since. Each started
 * thread is also added to the thread monitor.
 */
package au.com.dranedex.Pdr.Monitor.Collectors;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSystem;
import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.threadMonitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrMonitorCollectorManager {

	private static Logger logger = LoggerFactory.getLogger(pdrMonitorCollectorManager.class);	
	
	private Map<Integer,pdrMonitorCollector> itsSources = new HashMap<Integer,pdrMonitorCollector>();
		
	private pdrMonitorCollectorManager() {
	}
	
	/**
	 * Holder idiom: the instance is created when getInstance first touches this class, and class
	 * initialisation ensures there is only one.
	 */
	private static class SingletonHolder { 
        private static pdrMonitorCollectorManager instance = new pdrMonitorCollectorManager();		
    }
    
	public static pdrMonitorCollectorManager getInstance() {
        return SingletonHolder.instance;
    }	
	
	/**
	 * Throws for any id with no started collector, including sources that were inactive whenever
	 * startCollectors ran.
	 */
	public pdrMonitorCollector getHandler(int theId) throws Exception {
		pdrMonitorCollector handler = itsSources.get(theId);
		if (handler==null) {
			throw new Exception("Invalid pdrMonitor handler ID " + theId);
		}
		return handler;
	}
	
	public Collection<pdrMonitorCollector> getHandlers() {
		return itsSources.values();
	}	
	
	public synchronized void startCollectors() {
		pdrMonitorConfigManager configMgr = pdrMonitorConfigManager.getInstance();
		threadMonitor threadLauncher = threadMonitor.getInstance();			
		//Add threads for active sources that have been configured.
		for(pdrMonitorSource source: configMgr.getSources()) {
			boolean systemActive = false;
			try {
				// A missing system, or a lookup that throws, leaves systemActive false, so the
				// source is skipped.
				pdrMonitorSystem system = configMgr.getSystem(source.System_Id);
				systemActive = Util.intToBoolean(system.Is_Active);
			}catch (Exception ex) {
				//Problem means that system is not valid in this context.
			}
			if (Util.intToBoolean(source.IsActive) && systemActive) {
				if (!itsSources.containsKey(source.pdr_monitor_id)) {
					//Launch the collector thread
					pdrMonitorCollector req = new pdrMonitorCollector(configMgr.getConfig(), source.pdr_monitor_id);			
					//Launch the thread
					Thread collectorThread = new Thread(req);
					collectorThread.setDaemon(true);
					collectorThread.setName(req.getName());
					collectorThread.start();
					//Add it to the thread monitor
					threadLauncher.addThread(collectorThread);
					//Now add the handler to our internal cache
					itsSources.put(req.getId(), req);
					//Pause between additions.
					try {
						// The one-second pause between launches staggers when each collector
						// starts polling.
						Thread.sleep(1 * 1000);
					}catch (Exception ex) {
						//Nothing to do.
					}										
				}
			}
		}		
	}
	
}
