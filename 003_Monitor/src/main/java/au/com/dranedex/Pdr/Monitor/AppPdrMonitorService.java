/*
 * Runs the monitor as a Windows service through WinRun4J's AbstractService. serviceMain starts the
 * application manager with the same options as the console launcher, builds the monitor and runs
 * it on a non-daemon thread. Once the monitor reports ready, that thread is handed to the thread
 * monitor, which is started on its own thread. serviceMain then blocks until the inherited
 * shutdown flag is set, shuts the manager down and returns 0; any exception is wrapped in
 * ServiceException.
 */
package au.com.dranedex.Pdr.Monitor;

import au.com.dranedex.Pdr.Monitor.Config.ConfigWrapper;
import au.com.dranedex.Util.ApplicationManager;
import au.com.dranedex.Util.Util_Logger;
import au.com.dranedex.Util.threadMonitor;

import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrMonitorService extends AbstractService {

	private static Logger logger = LoggerFactory.getLogger(AppPdrMonitorService.class);
	
	@Override
	public int serviceMain(String[] args) throws ServiceException {
		try {
			ApplicationManager appManager = ApplicationManager.getInstance();
			ConfigWrapper config = (ConfigWrapper) appManager.init("pdrMonitor", "1.2.0", AppPdrMonitor.class , pdrMonitor.CONFIGURATION_FILE, ConfigWrapper.class, null, appManager.buildStartOptions().startDatabase().startWebServer().startDistributedMessaging().startAuthenticationManager());
			
			pdrMonitor app = null;
			
			try {
				app = new pdrMonitor(config);
			} catch (Exception e) {
				Util_Logger.errorNoRaise(logger, "Error starting pdrMonitor: " + e.getMessage());
				Util_Logger.info(logger, "Startup of pdrMonitor aborted");
				System.exit(-1);
			}
			
			Thread appThread = new Thread(app);
	        appThread.setDaemon(false);
	        appThread.setName("monitor");
	        appThread.start();
	        
	        appManager.register(app);
	        
	        // Polls every two seconds with no timeout, so thread checking starts only after the
	        // monitor is ready.
	        while (!app.getIsReady()) {
				try {
					Thread.sleep(2000);
				} catch (Exception e) { }
			}
	        
	        threadMonitor manager = threadMonitor.getInstance();
	        // The monitor thread is added before the checker thread starts, so it is watched from
	        // the first check.
	        manager.addThread(appThread);
	        
	        Thread threadApp = new Thread(manager);
	        threadApp.setDaemon(false);
	        threadApp.setName("thread_check");
	        threadApp.start();
	        
	        // Run till we're notified to stop
	        while(!shutdown) {
	            try {
	                // One-second sleeps mean the shutdown flag is noticed within about a second;
	                // interrupts are ignored.
	                Thread.sleep(1000);
	            } catch(InterruptedException e) { }
	        }
	        
	        // Shutdown runs once, after the loop, before 0 is returned to the service wrapper.
	        appManager.shutdown();
	        
	        return 0;

		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

}
