/*
 * Generates a support dump file in the current directory covering a number of days, 7 by default.
 * After configuring the shared config manager it opens a connection, has a pdrSubscriptionThread
 * generate the dump, commits and logs the file name. Errors are only logged, and the connection is
 * freed and the application shut down either way.
 */
package au.com.dranedex.Pdr.Loader;

import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Recovery.pdrSubscriptionThread;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrLoaderSupportDump
{
	private static Logger logger = LoggerFactory.getLogger(AppPdrLoaderSupportDump.class);

	public static void main(String[] args) throws Exception
	{
		// Initialise application - auto detect all configuration
		ApplicationManager applicationManager = ApplicationManager.getInstance();
		applicationManager.init(pdrLoader.PROPERTIES_FILE, "AppPdrLoaderSupportDump", "7.5.0", "loader", AppPdrLoaderSupportDump.class,
				applicationManager.buildStartOptions().startDatabase());

		Connection dbh = null;
		int no_of_days = 7;
		String outputDirectory = ".";

		// Only an integer first argument overrides the default: 30 gives 30 days, abc keeps 7, and
		// further arguments are ignored.
		if (args != null && args.length > 0 && Util.isInteger(args[0]))
		{
			no_of_days = Integer.parseInt(args[0]);
		}

		final Properties props = Util.getPropertiesObject(pdrLoader.PROPERTIES_FILE);
		String pdr_schema = Util.getProperty(props, "pdr_management_schema", "");
		String pdr_config_provider = Util.getProperty(props, "pdr_config_provider", "DATABASE");
		String pdr_config_provider_file = Util.getProperty(props, "pdr_config_provider_file", "");

		pdrConfigManager configManager = pdrConfigManager.getInstance();
		configManager.setConfigProvider(pdr_config_provider, pdr_schema, pdr_config_provider_file);

		try
		{
			// now make a db connection and check
			dbh = DbManager.getDbConnection();
			pdrSubscriptionThread subThread = new pdrSubscriptionThread();
			// Called with -1L and the current time; the returned string is the dump file name
			// logged below.
			String dumpFile = subThread.generateConfigurationDumpFile(-1L, new Date(), dbh, no_of_days,
					outputDirectory);
			// Commits on the same connection after generation and before it is freed.
			dbh.commit();
			Util_Logger.info(logger, "Generated support dump file " + dumpFile);
		}
		catch (Exception e2)
		{
			Util_Logger.error(logger, "Error generating support dump file:" + e2.getMessage(), e2);
		}
		finally
		{
			DbManager.freeDbConnection(dbh);
		}

		// Shutdown the application correctly
		applicationManager.shutdown();
	}
}
