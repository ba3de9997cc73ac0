/*
 * Starts the long-running loader from the command line. It initialises the application, reads the
 * polling and failure intervals, and runs a pdrLoader on a non-daemon thread named dispatcher that
 * is registered for shutdown. The main thread waits for the loader to report ready, then adds the
 * thread to the thread monitor and calls checkThreads; stop only asks the application manager to
 * shut down.
 */
package au.com.dranedex.Pdr.Loader;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrLoader
{
	private static Logger logger = LoggerFactory.getLogger(AppPdrLoader.class);

	public static void main(String[] args) throws Exception
	{
		ApplicationManager applicationManager = ApplicationManager.getInstance();

		// Initialise application - auto detect all configuration
		applicationManager.init(pdrLoader.PROPERTIES_FILE, "pdrLoader", "7.5.0", "loader", AppPdrLoader.class);

		// Seconds from the properties file become milliseconds: the polling value may be
		// fractional (2.5 gives 2500), the fail interval must be an integer (60 gives 60000).
		int fileLoadPollingInterval = (int) (Double
				.parseDouble(Util.getProperty(pdrLoader.PROPERTIES_FILE, "file_load_polling_interval", "5")) * 1000);
		int fileLoadFailInterval = 1000
				* Integer.parseInt(Util.getProperty(pdrLoader.PROPERTIES_FILE, "file_load_fail_interval", "60"));

		pdrLoader loader = null;
		try
		{
			loader = new pdrLoader(fileLoadPollingInterval, fileLoadFailInterval);
		}
		catch (Exception e)
		{
			Util_Logger.errorNoRaise(logger, "Error starting pdrLoader: " + e.getMessage());
			Util_Logger.info(logger, "Startup of pdrLoader aborted");
			// A constructor failure ends the process with -1 before any thread is started.
			System.exit(-1);
		}

		Thread dispatcherThread = new Thread(loader);
		dispatcherThread.setDaemon(false);
		dispatcherThread.setName("dispatcher");
		dispatcherThread.start();
		applicationManager.registerWithShutdown(loader);

		// Readiness is polled every 2 seconds before the thread is handed to the monitor.
		while (!loader.getIsReady())
		{
			try
			{
				Thread.sleep(2000);
			}
			catch (Exception ex)
			{
			}
		}

		threadMonitor thMon = threadMonitor.getInstance();
		thMon.addThread(dispatcherThread);
		thMon.checkThreads();
	}

	public static void stop(String args[]) throws Exception
	{
		// Shutdown the application correctly
		ApplicationManager.getInstance().shutdown();
	}

}
