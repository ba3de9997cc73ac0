/*
 * Checks that the database credentials in a configuration file work. It initialises only the
 * database, takes one connection and frees it, then exits with 0 on success or 1 on failure. A
 * single argument overrides the default configuration path.
 */
package au.com.dranedex.Pdr.Monitor;

import au.com.dranedex.Pdr.Monitor.Config.ConfigWrapper;
import au.com.dranedex.Util.AppDatabaseUpgrade;
import au.com.dranedex.Util.ApplicationManager;
import au.com.dranedex.Util.DbManager;
import au.com.dranedex.Util.Util_Logger;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrMonitorDatabaseConnectionTest extends AppDatabaseUpgrade {
	
	private static Logger logger = LoggerFactory.getLogger(AppPdrMonitorDatabaseConnectionTest.class);
	
	public static void main(String[] args) throws Exception {
		String configFile = pdrMonitor.CONFIGURATION_FILE;
		// Any other argument count, including none, keeps the default file.
		if ((args != null) && (args.length == 1)) {
			configFile = args[0];
		}
		
		ApplicationManager appManager = ApplicationManager.getInstance();
		ConfigWrapper config = (ConfigWrapper) appManager.init(AppPdrMonitorDatabaseConnectionTest.class.getSimpleName(), "1.2.0", AppPdrMonitorDatabaseConnectionTest.class , configFile, ConfigWrapper.class, null, appManager.buildStartOptions().startDatabase());
		boolean success = false;
		Connection conn = null;
		try {				
			conn = DbManager.getDbConnection();
			success = true;
			Util_Logger.info(logger, "Successfully connected to database using credentials in " + configFile);
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, "Error connecting to database: " + e.getMessage(), e);
			success = false;
		} finally {
			// Runs on both paths; conn is still null here if getDbConnection threw.
			DbManager.freeDbConnection(conn);
		}
		// Shuts the manager down before the exit code is chosen from success.
		appManager.shutdown();
		System.exit(success ? 0 : 1);
	}
}
