/*
 * Runs a one-off database purge that keeps the given number of days online. With exactly one
 * argument it configures the shared config manager from the properties file, builds a
 * pdrLoaderDbPurgeThread from that day count and the database handler, runs doPurge and shuts
 * down. Null args or any other argument count throws instead, leaving main before the shutdown
 * call.
 */
package au.com.dranedex.Pdr.Loader;

import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrLoaderDbMgntTablesPurge
{
	private static Logger logger = LoggerFactory.getLogger(AppPdrLoaderDbMgntTablesPurge.class);

	public static void main(String[] args) throws Exception
	{
		// Initialise application - auto detect all configuration
		ApplicationManager applicationManager = ApplicationManager.getInstance();
		applicationManager.init(pdrLoader.PROPERTIES_FILE, "AppPdrLoaderDbMgntTablesPurge", "7.5.0",
				"loader", AppPdrLoaderDbMgntTablesPurge.class, applicationManager.buildStartOptions().startDatabase());

		if (args != null)
		{
			if (args.length == 1)
			{
				// A non-numeric argument makes parseInt throw a NumberFormatException out of main.
				int no_of_days_to_keep_online = Integer.parseInt(args[0]);

				final Properties props = Util.getPropertiesObject(pdrLoader.PROPERTIES_FILE);
				String pdr_schema = Util.getProperty(props, "pdr_management_schema", "");
				String pdr_config_provider = Util.getProperty(props, "pdr_config_provider", "DATABASE");
				String pdr_config_provider_file = Util.getProperty(props, "pdr_config_provider_file", "");
				pdrConfigManager configManager = pdrConfigManager.getInstance();
				// The provider is configured before the purge object is built and run.
				configManager.setConfigProvider(pdr_config_provider, pdr_schema, pdr_config_provider_file);

				pdrLoaderDbPurgeThread purgger = new pdrLoaderDbPurgeThread(no_of_days_to_keep_online,
						DbManager.getDbHandler());
				// doPurge is called directly on the main thread; purgger is never started as a
				// thread.
				purgger.doPurge();
			}
			else
			{
				throw new Exception("Invalid arguments:    no_of_days_to_keep_online");
			}
			// Shutdown the application correctly
			applicationManager.shutdown();
		}
		else
		{
			throw new Exception("Missing arguments:    no_of_days_to_keep_online");
		}
	}
}
