package au.com.dranedex.Pdr.Loader;

import au.com.dorrodor.Common.Database.AppDatabaseUpgrade;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrLoaderDatabaseConnectionTest extends AppDatabaseUpgrade
{
	private static Logger logger = LoggerFactory.getLogger(AppPdrLoaderDatabaseConnectionTest.class);

	public static void main(String[] args) throws Exception
	{
		// By default, we load the settings from pdr Loader properties file

		String propertyFile = pdrLoader.PROPERTIES_FILE;

		// Override from CLI
		if (args != null && args.length == 1)
		{
			propertyFile = args[0];
		}

		// Initialise application - auto detect all configuration
		ApplicationManager applicationManager = ApplicationManager.getInstance();
		applicationManager.init(propertyFile, "AppPdrLoaderDatabaseConnectionTest", "7.5.0", "loader", AppPdrLoaderDatabaseConnectionTest.class,
				applicationManager.buildStartOptions().startDatabase());

		Connection dbh = null;
		boolean ok = false;
		try
		{
			// now make a db connection and check
			dbh = DbManager.getDbConnection();
			// The flag is set only after a connection has been obtained, so it drives the exit
			// code of 0 or 1.
			ok = true;
			Util_Logger.info(logger, "Successfully connected to database using credentials in " + propertyFile);

		}
		catch (Exception e)
		{
			Util_Logger.errorNoRaise(logger, "Error connecting to database: " + e.getMessage(), e);
		}
		finally
		{
			DbManager.freeDbConnection(dbh);
		}

		// Shutdown the application correctly
		applicationManager.shutdown();
		// The exit code reports whether a connection was made, so scripts can check the result.
		System.exit((ok ? 0 : 1));

	}
}
