/*
 * Runs the loader as a service through winrun4j's AbstractService. serviceMain does the same
 * start-up as the command-line launcher but registers the dispatcher with the application manager,
 * then starts the thread monitor on its own non-daemon thread named thread_check. It blocks until
 * the inherited shutdown flag is set, then shuts the application down and returns 0; any exception
 * from start-up is rethrown as a ServiceException.
 */
package au.com.dranedex.Pdr.Loader;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitor;

import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrLoaderService extends AbstractService
{
	private static Logger logger = LoggerFactory.getLogger(AppPdrLoaderService.class);

	@Override
	public int serviceMain(String[] args) throws ServiceException
	{
		try
		{
			// Initialise application - auto detect all configuration
			ApplicationManager appMgr = ApplicationManager.getInstance();
			appMgr.init(pdrLoader.PROPERTIES_FILE, "pdrLoader", "7.5.0", "loader", AppPdrLoaderService.class);

			// Seconds become milliseconds, so the defaults 5 and 60 give 5000 and 60000.
			int fileLoadPollingInterval = (int) (Double
					.parseDouble(Util.getProperty(pdrLoader.PROPERTIES_FILE, "file_load_polling_interval", "5")) * 1000);
			int fileLoadFailInterval = 1000
					* Integer.parseInt(Util.getProperty(pdrLoader.PROPERTIES_FILE, "file_load_fail_interval", "60"));

			pdrLoader dispatcher = null;
			try
			{
				dispatcher = new pdrLoader(fileLoadPollingInterval, fileLoadFailInterval);
			}
			catch (Exception e)
			{
				Util_Logger.errorNoRaise(logger, "Error starting pdrLoader: " + e.getMessage());
				Util_Logger.info(logger, "Startup of pdrLoader aborted");
				// Exits the process directly, so constructor errors never reach the
				// ServiceException path below.
				System.exit(-1);
			}

			Thread dispatcherThread = new Thread(dispatcher);
			dispatcherThread.setDaemon(false);
			dispatcherThread.setName("dispatcher");
			dispatcherThread.start();
			appMgr.register(dispatcher);

			// wait until dispatcher starts
			while (!dispatcher.getIsReady())
			{
				try
				{
					Thread.sleep(2000);
				}
				catch (Exception ex)
				{
				}
			}

			// Start a thread monitoring
			threadMonitor thMon = threadMonitor.getInstance();
			thMon.addThread(dispatcherThread);
			// Unlike the command-line launcher, the monitor runs on a separate thread while this
			// method waits.
			Thread monitorThread = new Thread(thMon);
			monitorThread.setDaemon(false);
			monitorThread.setName("thread_check");
			monitorThread.start();

			// sit around until a stop is happening
			while (!shutdown)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
				}
			}

			appMgr.shutdown();

		}
		catch (Exception e)
		{

			// Wraps any failure so the service wrapper receives it instead of the return value.
			throw new ServiceException(e);
		}

		return 0;
	}
}
