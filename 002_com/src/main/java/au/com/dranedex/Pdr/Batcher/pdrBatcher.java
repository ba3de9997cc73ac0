/*
 * Builds and starts the batcher from the properties the application manager has loaded. The
 * constructor initialises the monitor and refuses to start when any data source is marked as a hub
 * while the aseXML parser factory does not report all OK. It then takes each id of
 * batcher_threads, reads and checks its settings through loadThreadConfig, registers the handler
 * with the handler manager and the thread monitor, and starts it in its mode. The job scheduler is
 * started once, after every CRON job is scheduled, and the web API handlers are added only after
 * all threads are registered. Shutdown runs in two steps, stop and then finaliseShutdown.
 */
package au.com.dranedex.Pdr.Batcher;

import au.com.dorrodor.Common.Application.ApplicationInt;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Scheduler.JobSchedulerManager;
import au.com.dorrodor.Common.Threading.threadMonitor;
import au.com.dorrodor.Common.Web.WebServer;
import au.com.dranedex.Pdr.Batcher.Processor.aseXML.BatcherDOMParserFactory;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandler;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerConfig;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerConfigTranslator;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerInt;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerJob;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerManager;
import au.com.dranedex.Pdr.Batcher.Translation.pdrFileTranslationUtil;
import au.com.dranedex.Pdr.Common.Monitor.pdrMonitorManager;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The batcher application: builds the numbered threads of batcher_threads from the settings, which
 * the application manager has loaded, and starts each in its scheduling mode: POLL threads under
 * the thread monitor, CRON threads on the job scheduler and API threads only on request through
 * /api/app/control. Its constructor relies on the file system manager and web server being started.
 */
public class pdrBatcher implements ApplicationInt
{
	private static Logger logger = LoggerFactory.getLogger(pdrBatcher.class);

	/**
	 * The JVM system property config overrides the file name, otherwise pdrBatcher.properties is
	 * used.
	 */
	public static final String PROPERTIES_FILE = System.getProperty("config", "pdrBatcher.properties");
	public static final String APP_NAME = "pdrBatcher";
	public static final String VERSION = "7.6.1.3";

	public static final String MODE_POLL = "POLL";
	public static final String MODE_CRON = "CRON";
	public static final String MODE_API = "API";

	private Properties itsConfiguration;

	public pdrBatcher() throws Exception
	{
		itsConfiguration = ConfigurationManager.getInstance().getProperties();
		pdrMonitorManager monitor = pdrMonitorManager.getInstance();
		monitor.init(itsConfiguration);
		monitor.setAppDetails(this);

		FilesystemManager fsm = FilesystemManager.getInstance();
		for (String dataSource : fsm.getDataSources())
		{
			// A data source is a hub when batcher_[name]_hub equals "true" in any case; a single
			// hub is enough to require a working aseXML set-up, so start-up fails before any
			// thread is built.
			if (Util.getProperty(itsConfiguration, "batcher_" + dataSource + "_hub", "false").equalsIgnoreCase("true")
					&& !BatcherDOMParserFactory.getInstance().getAllOK())
				throw new Exception("Invalid aseXML configuration of hub data source [" + dataSource + "]");
		}

		pdrBatcherHandlerManager handlerManager = pdrBatcherHandlerManager.getInstance();
		threadMonitor tm = threadMonitor.getInstance();
		boolean cronJobs = false;
		// Ids are split on commas and trimmed, so "1, 2" gives threads 1 and 2; a non-integer id
		// throws, by which time the ids before it are already registered and started.
		for (String id : Util.getList(Util.getProperty(itsConfiguration, "batcher_threads", ""), ','))
		{
			if (!Util.isInteger(id.trim()))
				throw new Exception("Invalid batcher thread '" + id + "' in batcher_threads, use integers");
			// registerHandler keys the manager's map by id, so a repeated id replaces the earlier
			// handler there.
			pdrBatcherHandlerInt handler = new pdrBatcherHandler(loadThreadConfig(itsConfiguration, Integer.parseInt(id.trim())));
			handlerManager.registerHandler(handler);
			// Every thread is a monitor check whatever its mode; only POLL threads are also run by
			// the thread monitor as managed threads, and API threads are not started here at all.
			tm.addCheck(handler);

			String mode = handler.getSchedulingMode();
			if (mode.equals(MODE_POLL))
				tm.addThreadManaged(handler, "batcher_thread_" + handler.getId(), false);
			else if (mode.equals(MODE_CRON))
			{
				// The job carries the id as a string, which pdrBatcherHandlerJob parses back to
				// look the handler up in the manager, so the handler must be registered before its
				// job can fire.
				JobSchedulerManager.getInstance().scheduleJob("batcher", "THREAD_" + handler.getId(), handler.getConfig().CronSchedule,
						new pdrBatcherHandlerJob(), Map.of(pdrBatcherHandlerJob.THREAD_ID, Integer.toString(handler.getId())));
				cronJobs = true;
			}
			Util_Logger.info(logger, "Started batcher thread " + handler.getId() + " [" + handler.getConfig().Name + "] in " + mode + " mode");
		}
		// The scheduler is started only when at least one CRON thread exists.
		if (cronJobs)
			JobSchedulerManager.getInstance().start();

		WebServer.getInstance().addHandlersFromPackage("au.com.dranedex.Pdr.Batcher.API");
	}

	/**
	 * Reads the settings of thread theId, batcher_thread_[id]_*, and checks them.
	 */
	public static pdrBatcherHandlerConfig loadThreadConfig(Properties theProps, int theId) throws Exception
	{
		// A non-blank translation setting selects the translator settings class, and resolveConfig
		// parses the chain, so a bad translation fails here at start-up rather than during a
		// cycle.
		String prefix = "batcher_thread_" + theId + "_";
		String translation = Util.getProperty(theProps, prefix + "translation", null);
		pdrBatcherHandlerConfig config;
		if (Util.isBlank(translation))
			config = new pdrBatcherHandlerConfig();
		else
		{
			pdrBatcherHandlerConfigTranslator translator = new pdrBatcherHandlerConfigTranslator();
			translator.TranslationSpec = pdrFileTranslationUtil.resolveConfig(translation, null);
			config = translator;
		}
		config.ThreadId = theId;
		config.Name = Util.getProperty(theProps, prefix + "name", "Thread " + theId);
		config.Description = Util.getProperty(theProps, prefix + "description", null);
		// Upper-casing lets "cron" or "Cron" pass the mode check below.
		config.SchedulingMode = Util.getProperty(theProps, prefix + "scheduling_mode", MODE_POLL).toUpperCase();
		// Falls back to the shared batcher_polling_interval, then to 5; a non-integer value throws
		// NumberFormatException.
		config.PollingInterval = Integer.parseInt(Util.getProperty(theProps, prefix + "polling_interval",
				Util.getProperty(theProps, "batcher_polling_interval", "5")));
		config.FailWaitInterval = Integer.parseInt(Util.getProperty(theProps, prefix + "fail_interval",
				Util.getProperty(theProps, "batcher_fail_interval", "60")));
		config.CronSchedule = Util.getProperty(theProps, prefix + "cron_schedule", null);
		// These four use the two-argument getProperty, with no default given here.
		config.SourceDataSource = Util.getProperty(theProps, prefix + "source_data_source");
		config.SourceDir = Util.getProperty(theProps, prefix + "source_dir");
		config.TargetDataSources = Util.getProperty(theProps, prefix + "target_data_sources");
		config.TargetDir = Util.getProperty(theProps, prefix + "target_dir");
		config.AckDir = Util.getProperty(theProps, prefix + "ack_dir", null);
		config.IncludeFileMask = Util.getProperty(theProps, prefix + "inc", null);
		config.ExcludeFileMask = Util.getProperty(theProps, prefix + "exc", null);
		config.FileMaskMode = Util.getProperty(theProps, prefix + "mask_mode", "EXCLUSIVE");
		config.ProcessOrder = Util.getProperty(theProps, prefix + "process_order", "OLDEST");
		config.OutputFilenameMask = Util.getProperty(theProps, prefix + "output_filename_mask", null);
		config.TempDir = Util.getProperty(theProps, prefix + "temp_dir", System.getProperty("java.io.tmpdir"));
		config.ArchiveDir = Util.getProperty(theProps, prefix + "archive_dir", null);
		config.ErrorDir = Util.getProperty(theProps, prefix + "error_dir", null);
		config.MaxFilesPerCycle = Integer.parseInt(Util.getProperty(theProps, prefix + "max_files_per_cycle", "0"));

		if (!config.SchedulingMode.equals(MODE_POLL) && !config.SchedulingMode.equals(MODE_CRON) && !config.SchedulingMode.equals(MODE_API))
			throw new Exception("Unsupported scheduling mode [" + config.SchedulingMode + "] of batcher thread " + theId);
		if (config.SchedulingMode.equals(MODE_CRON) && Util.isBlank(config.CronSchedule))
			throw new Exception("Missing " + prefix + "cron_schedule of CRON batcher thread " + theId);
		FilesystemManager fsm = FilesystemManager.getInstance();
		// Source and targets are joined into one list, so source A with targets "B, C" checks A, B
		// and C against the file system manager.
		for (String dataSource : Util.getList(config.SourceDataSource + "," + config.TargetDataSources, ','))
			if (fsm.getDataSource(dataSource.trim()) == null)
				throw new Exception("Unknown data source [" + dataSource.trim() + "] of batcher thread " + theId);
		// A thread reading from a hub data source must have an ack_dir.
		if (Util.getProperty(theProps, "batcher_" + config.SourceDataSource + "_hub", "false").equalsIgnoreCase("true") && Util.isBlank(config.AckDir))
			throw new Exception("Missing " + prefix + "ack_dir of batcher thread " + theId + " reading hub data source [" + config.SourceDataSource + "]");
		// Creates the temp directory and any missing parents before the thread first uses it.
		new File(config.TempDir).mkdirs();
		return config;
	}

	@Override
	public String getAppName()
	{
		return APP_NAME;
	}

	@Override
	public String getAppVersion()
	{
		return VERSION;
	}

	@Override
	public Properties getConfiguration()
	{
		return itsConfiguration;
	}

	/**
	 * Polling threads end after their current cycle.
	 */
	@Override
	public void stop()
	{
		// Handlers are stopped in id order, the order the manager's map keeps.
		for (pdrBatcherHandlerInt handler : pdrBatcherHandlerManager.getInstance().getHandlers())
			handler.stop();
	}

	/**
	 * Writes out the performance and log records not yet collected.
	 */
	@Override
	public void finaliseShutdown()
	{
		// Runs after stop.
		pdrMonitorManager.getInstance().stop();
	}
}
