/*
 * Runs a database upgrade for the monitor. It initialises the application manager with only the
 * database started and passes the command-line arguments to the inherited processUpgrade. It then
 * shuts the manager down and exits with 0 if processUpgrade returned true, otherwise 1.
 */
package au.com.dranedex.Pdr.Monitor;

import au.com.dranedex.Pdr.Monitor.Config.ConfigWrapper;
import au.com.dranedex.Util.AppDatabaseUpgrade;
import au.com.dranedex.Util.ApplicationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrMonitorDatabaseUpgrade extends AppDatabaseUpgrade {
	
	private static Logger logger = LoggerFactory.getLogger(AppPdrMonitorDatabaseUpgrade.class);
	
	public static void main(String[] args) throws Exception {
		ApplicationManager appManager = ApplicationManager.getInstance();
		ConfigWrapper config = (ConfigWrapper) appManager.init(AppPdrMonitorDatabaseUpgrade.class.getSimpleName(), "1.2.0", AppPdrMonitorDatabaseUpgrade.class , pdrMonitor.CONFIGURATION_FILE, ConfigWrapper.class, null, appManager.buildStartOptions().startDatabase());
		boolean success = processUpgrade(args);
		appManager.shutdown();
		System.exit(success ? 0 : 1);
	}
}
