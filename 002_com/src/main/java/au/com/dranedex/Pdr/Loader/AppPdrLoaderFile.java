/*
 * Loads a single report file through the full dispatcher, then exits. After initialising with
 * database start options and configuring the shared config manager, it starts a pdrLoader with
 * 1000 ms intervals on a dispatcher thread and waits until it is ready. It then passes the file's
 * URL under file_reports_dir to processFile, polls until hasTasks is false, stops the dispatcher
 * and shuts the application down.
 */
package au.com.dranedex.Pdr.Loader;

import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrLoaderFile
{
	private static Logger logger = LoggerFactory.getLogger(AppPdrLoaderFile.class);

	public static void main(String[] args) throws Exception
	{
		// Initialise application - auto detect all configuration
		ApplicationManager applicationManager = ApplicationManager.getInstance();
		applicationManager.init(pdrLoader.PROPERTIES_FILE, "AppPdrLoaderFile", "7.5.0", "loader", AppPdrLoaderFile.class,
				applicationManager.buildStartOptions().startDatabase());

		String file = null;

		// Exactly one argument is accepted, the file name relative to file_reports_dir; any other
		// count logs usage and exits with -1.
		if (args.length != 1)
		{
			Util_Logger.error(logger, "Usage: Parameter 1 : File to load", null);
			System.exit(-1);
		}
		else
		{
			file = args[0];
		}

		Properties props = Util.getPropertiesObject(pdrLoader.PROPERTIES_FILE);

		// No default is given for the reports directory; the file argument is joined to it with
		// the platform separator.
		String reports_dir = Util.getProperty(props, "file_reports_dir");
		String pdr_schema = Util.getProperty(props, "pdr_management_schema", "");
		String pdr_config_provider = Util.getProperty(props, "pdr_config_provider", "DATABASE");
		String pdr_config_provider_file = Util.getProperty(props, "pdr_config_provider_file", "");

		pdrConfigManager configManager = pdrConfigManager.getInstance();
		configManager.setConfigProvider(pdr_config_provider, pdr_schema, pdr_config_provider_file);

		// Both intervals are in milliseconds, as in the command-line launcher, so this is one
		// second each.
		final pdrLoader dispatcher = new pdrLoader(1000, 1000);
		Thread th = new Thread(dispatcher);
		th.setDaemon(false);
		th.setName("dispatcher");
		th.start();
		applicationManager.registerWithShutdown(dispatcher);

		// processFile is called only after the dispatcher reports ready, polled every 500 ms.
		while (!dispatcher.getIsReady())
		{
			try
			{
				Thread.sleep(500);
			}
			catch (Exception ex)
			{
			}
		}

		// Now process the single file
		dispatcher.processFile(Util.getFileUrl(reports_dir + File.separator + file));

		// Waits in 500 ms steps until the dispatcher has no tasks left, so stop and shutdown run
		// only after hasTasks turns false.
		while (dispatcher.hasTasks())
		{
			try
			{
				Thread.sleep(500);
			}
			catch (Exception ex)
			{
			}
		}

		// Give the disppatcher the message to shutdown
		dispatcher.stop();

		// Shutdown the application correctly
		applicationManager.shutdown();
	}
}
