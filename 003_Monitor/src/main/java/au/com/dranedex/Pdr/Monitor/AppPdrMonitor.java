/*
 * Starts the monitor as a console process. It initialises the shared application manager with the
 * database, web server, distributed messaging and authentication manager enabled, then builds the
 * monitor from the returned configuration. The monitor runs on its own non-daemon thread and is
 * registered with the manager, including for shutdown. stop hands shutdown to the same manager.
 */
package au.com.dranedex.Pdr.Monitor;

import au.com.dranedex.Pdr.Monitor.Config.ConfigWrapper;
import au.com.dranedex.Util.ApplicationManager;
import au.com.dranedex.Util.Util_Logger;
import au.com.dranedex.Util.threadMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrMonitor {

	private static Logger logger = LoggerFactory.getLogger(AppPdrMonitor.class);
	
	public static void main(String[] args) throws Exception {
		ApplicationManager appManager = ApplicationManager.getInstance();
		
		ConfigWrapper config = (ConfigWrapper) appManager.init("pdrMonitor", "1.2.0", AppPdrMonitor.class , pdrMonitor.CONFIGURATION_FILE, ConfigWrapper.class, null, appManager.buildStartOptions().startDatabase().startWebServer().startDistributedMessaging().startAuthenticationManager());
		// The configuration records the launching class after init returns and before the monitor
		// is constructed from it.
		config.AppClass = AppPdrMonitor.class;
		
		pdrMonitor app = null;
		
		try {
			app = new pdrMonitor(config);
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, "Error starting pdrMonitor: " + e.getMessage());
			Util_Logger.info(logger, "Startup of pdrMonitor aborted");
			// The process exits here, so the thread code below is never reached with a null app.
			System.exit(-1);
		}
		
		Thread appThread = new Thread(app);
        // Non-daemon, so the JVM keeps running after main returns.
        appThread.setDaemon(false);
        appThread.setName("monitor");
        appThread.start();
        
        appManager.register(app);
        appManager.registerWithShutdown(app);
        
        threadMonitor.getInstance().checkThreads();
	}
	
    public static void stop(String[] args) throws Exception {
        // Called when the application is being stopped.
    	ApplicationManager appManager = ApplicationManager.getInstance();
        appManager.shutdown();
    }
}
