/*
 * Resets the reconciliation point in time for one market id. It needs exactly two arguments, the
 * market id and a date in dd/MM/yyyy HH:mm:ss. It configures the shared config manager from the
 * properties file, then calls resetReconciliationPointInTime on a new pdrManifestThread directly,
 * without starting it as a thread, and shuts down. A wrong argument count or null args throws
 * before shutdown.
 */
package au.com.dranedex.Pdr.Loader;

import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Recovery.pdrManifestThread;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Java.Util;

import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrLoaderResetPointInTime
{
	private static Logger logger = LoggerFactory.getLogger(AppPdrLoaderResetPointInTime.class);

	public static void main(String[] args) throws Exception
	{
		// Initialise application - auto detect all configuration
		ApplicationManager applicationManager = ApplicationManager.getInstance();
		applicationManager.init(pdrLoader.PROPERTIES_FILE, "AppPdrLoaderResetPointInTime", "7.5.0",
				"loader", AppPdrLoaderResetPointInTime.class, applicationManager.buildStartOptions().startDatabase());

		String marketId = null;

		pdrManifestThread manifestMgr = null;
		Date pointIntTime = null;

		if (args != null)
		{
			if (args.length == 2)
			{
				marketId = args[0];
				// The date and time form one argument under the pattern dd/MM/yyyy HH:mm:ss, so
				// the value has to be quoted in a shell to keep the count at two.
				pointIntTime = Util.strToDate(args[1], "dd/MM/yyyy HH:mm:ss");

				final Properties props = Util.getPropertiesObject(pdrLoader.PROPERTIES_FILE);
				String pdr_schema = Util.getProperty(props, "pdr_management_schema", "");
				String pdr_config_provider = Util.getProperty(props, "pdr_config_provider", "DATABASE");
				String pdr_config_provider_file = Util.getProperty(props, "pdr_config_provider_file", "");
				pdrConfigManager configManager = pdrConfigManager.getInstance();
				// The provider is configured before the manifest object is created and used.
				configManager.setConfigProvider(pdr_config_provider, pdr_schema, pdr_config_provider_file);

				manifestMgr = new pdrManifestThread();
				manifestMgr.resetReconciliationPointInTime(marketId, pointIntTime);
			}
			else
			{
				throw new Exception("Invalid arguments:    MarketId   Point_in_time (dd/MM/yyyy HH:mm:ss)");
			}
			// Shutdown the application correctly
			applicationManager.shutdown();
		}
		else
		{
			throw new Exception("Missing arguments:    MarketId   Point_in_time (dd/MM/yyyy HH:mm:ss)");
		}

	}
}
