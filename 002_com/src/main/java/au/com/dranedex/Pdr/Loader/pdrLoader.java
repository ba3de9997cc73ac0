/*
 * Starts and runs a report-file loader: initialiseLoader reads the properties file, checks the
 * management tables, writes status rows to PDR_CONFIG and starts one worker thread per configured
 * id plus recovery, purge, subscription and directory-watch helpers, then registers the web API
 * handlers. run then loops while itsIsReady holds. Each pass reloads the config cache when due,
 * polls the report directories oldest first and hands each file to processFile. processFile moves
 * the file into the queue directory, builds a pdrLoaderTask from the report-type config and offers
 * it to every worker registered with pdrLoaderThreadManager. stop, hasTasks and finaliseShutdown
 * work through that same worker list during shutdown.
 */
package au.com.dranedex.Pdr.Loader;

import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Jobs.LockManagerConfig;
import au.com.dranedex.Pdr.Common.Monitor.pdrMonitorManager;
import au.com.dranedex.Pdr.Loader.API.WebAPIDataInterchangeConfig;
import au.com.dranedex.Pdr.Loader.API.WebAPIDataInterchangeControl;
import au.com.dranedex.Pdr.Loader.API.WebAPIDataInterchangeLatestData;
import au.com.dranedex.Pdr.Loader.API.WebAPIDataInterchangeManifestStatus;
import au.com.dranedex.Pdr.Loader.API.WebAPIDataInterchangeMarketConfig;
import au.com.dranedex.Pdr.Loader.API.WebAPIDataInterchangeReportConfig;
import au.com.dranedex.Pdr.Loader.API.WebAPIDataInterchangeReports;
import au.com.dranedex.Pdr.Loader.API.WebAPIDataInterchangeRequestLog;
import au.com.dranedex.Pdr.Loader.API.WebAPIDataInterchangeRequestStatus;
import au.com.dranedex.Pdr.Loader.API.WebAPIDataInterchangeRowFilters;
import au.com.dranedex.Pdr.Loader.API.WebAPIDataInterchangeTableConfig;
import au.com.dranedex.Pdr.Loader.API.WebAPIDataInterchangeTransactionTypes;
import au.com.dranedex.Pdr.Loader.API.WebAPIDataModelUpdates;
import au.com.dranedex.Pdr.Loader.API.WebAPIFileLoadErrors;
import au.com.dranedex.Pdr.Loader.API.WebAPILoaderThreadConfiguration;
import au.com.dranedex.Pdr.Loader.API.WebAPILoaderThreadStatus;
import au.com.dranedex.Pdr.Loader.API.WebAPILoaderThreads;
import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrReportTypeConfig;
import au.com.dranedex.Pdr.Loader.Processor.pdrLoaderFileFactory;
import au.com.dranedex.Pdr.Loader.Processor.pdrLoaderFileInt;
import au.com.dranedex.Pdr.Loader.Recovery.pdrManifestThread;
import au.com.dranedex.Pdr.Loader.Recovery.pdrReconciliationThread;
import au.com.dranedex.Pdr.Loader.Recovery.pdrRecoveryManager;
import au.com.dranedex.Pdr.Loader.Recovery.pdrRequestTimeoutThread;
import au.com.dranedex.Pdr.Loader.Recovery.pdrSubscriptionThread;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ApplicationInt;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Files.DirectoryWatcher;
import au.com.dorrodor.Common.Files.FileComparator;
import au.com.dorrodor.Common.FileSystem.FilePurgeThread;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebServer;
import au.com.dorrodor.Common.Threading.threadMonitor;
import au.com.dorrodor.Common.Threading.threadMonitorCheckInt;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the application entry object, the runnable main loop and a thread-monitor check at once;
 * its state is built in initialiseLoader, which run calls first, so most fields are unset until
 * run has started.
 */
public class pdrLoader
implements Runnable, threadMonitorCheckInt, ApplicationInt
{

    /**
     * Read once at class load from the system property "config", falling back to the default file
     * name when the property is absent.
     */
    public static final String PROPERTIES_FILE = System.getProperty(
            "config", "pdrLoader.properties");
    public static final String APP_NAME = "pdrLoader";
    public static final String VERSION = "7.5.0";
    public static final String REQUESTED = "REQUESTED";
    public static final String TIMEOUT = "TIMEOUT";
    public static final String SUCCESS = "SUCCESS";
    public static final String REJECTED = "REJECTED";
    public static final String MANIFEST_STATUS_RECONCILE = "RECONCILE";
    public static final String MANIFEST_STATUS_MISSING = "MISSING";
    public static final String MANIFEST_STATUS_ABANDONED = "ABANDONED";
    public static final String REQUEST_STATUS_ACKNOWLEDGED = "ACKNOWLEDGED";
    public static final String REQUEST_STATUS_FAILURE = "FAILURE";
    public static final String MANIFEST_REQUEST_STATUS_ADJUSTED = "ADJUSTED";
    public static final String REQUEST_TYPE_ARCHIVE = "ARCHIVE";
    public static final String REQUEST_TYPE_MANIFEST = "MANIFEST";
    public static final String REQUEST_TYPE_SUBSCRIPTION = "SUBSCRIPTION";
    public static final String REQUEST_TYPE_SUPPORT = "SUPPORT";
    public static final String REQUEST_TYPE_CONFIG = "CONFIG";
    public static final String MARKET_SYSTEM = "SYSTEM";

    /**
     * The status and request-type strings above are shared constants; within this class only
     * MARKET_SYSTEM is read, in processFile.
     */
    private static Logger logger = LoggerFactory.getLogger(pdrLoader.class);
    /**
     * Volatile because stop and getIsReady can run on other threads while run tests it on each
     * pass of its loop; it is set true only as the last step of initialiseLoader.
     */
    private volatile boolean itsIsReady = false;
    /**
     * Milliseconds between polls, used both as the sleep or watcher wait in run and as each
     * worker's Delay.
     */
    private int itsDelay;
    /**
     * Not used by the loader itself, only copied into every worker's config.
     */
    private int itsFailWaitInterval;
    private String itsOutputDir;
    private String itsQueuedDir;
    private String itsArchiveDir;
    private String itsErrorDir;
    /**
     * Directory the next poll in run reads: it starts as the queue directory so leftovers from an
     * earlier run are picked up first, and is switched to itsOutputDir after that first pass.
     */
    private String itsPollingDir;
    private DirectoryWatcher itsPollingDirWatcher;
    /**
     * When true, a file no worker accepts is moved to itsArchiveDir; otherwise it is left where it
     * is with a warning.
     */
    private boolean itsNoMaskArchive;
    private String itsOutputTrickleDir;
    /**
     * Minutes, read only when automated recovery is on; otherwise it stays 0, so the
     * reconciliation test in run compares the last busy time against the current time.
     */
    private int itsAutomatedRecoveryTimeout;
    /**
     * Set when worker start-up ends and afterwards only through setLastBusyTime; run uses it for
     * the reconciliation window and the monitor check reads it through getCheckTimestamp.
     */
    private Date itsLastBusyTime;
    /**
     * Seconds; -1 when file_load_inactivity_timeout is blank, which makes getCheckIsAvailable
     * return false.
     */
    private int itsInactivityTimeoutSecs;
    /**
     * Minutes between metadata cache clears; -1 or 0 means the cache is never cleared by run.
     */
    private int itsDatabaseCacheTimeout;
    /**
     * Timestamp string written to the SUPPORT row at start-up; run compares the row against it to
     * spot a changed value.
     */
    private String itsConfigDumpFlag;
    private boolean itsDatabaseLoggingEnabled;
    /**
     * Gates every read and write of PDR_CONFIG in updateConfig, getConfig and run.
     */
    private boolean itsDatabaseConfigUpdateEnabled;
    private String itsParticipantId;
    private String itsDatabaseInstanceId;
    /**
     * When false there is no watcher and run falls back to Thread.sleep between polls.
     */
    private boolean itsEnableDirectoryWatch;
    private java.util.Properties itsConfiguration;

    /**
     * Only stores the timing values; nothing else is set up until run calls initialiseLoader.
     */
    public pdrLoader(int delay, int failwaitinterval)
    {
        itsDelay = delay;
        itsFailWaitInterval = failwaitinterval;
    }

    /**
     * Order matters: the lock manager and monitor are configured first, directories and flags are
     * read next, the database is checked before threads start, and itsIsReady is set last so run's
     * loop only begins after everything is registered. Most failures are logged and start-up
     * continues; exceptions not caught here reach run, which exits the process.
     */
    private void initialiseLoader()
    throws Exception
    {
        // The Properties object is kept so getConfiguration can hand it out later.
        Properties prop = Util.getPropertiesObject(PROPERTIES_FILE);
        itsConfiguration = prop;

        String fileLockManagerEngine = null;
        // The engine named in loader_lock_manager_engine, default INTERNAL, replaces whatever
        // engine loadConfigFromProperties put into the config.
        fileLockManagerEngine = Util.getProperty(prop, "loader_lock_manager_engine", "INTERNAL");
        LockManagerConfig lockManagerConfig = LockManager.loadConfigFromProperties(prop);
        lockManagerConfig.LockEngine = fileLockManagerEngine;
        LockManager.getInstance().configure(lockManagerConfig);
        pdrMonitorManager manager = pdrMonitorManager.getInstance();
        manager.init(prop);
        manager.setAppDetails(this);

        try
        {
            itsOutputDir = Util.getProperty(prop, "file_reports_dir");
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, "Error extracting file_reports_dir parameter: " + e.getMessage(), e);
        }

        try
        {
            itsOutputTrickleDir = Util.getProperty(prop, "file_trickle_reports_dir");
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, "Error extracting file_trickle_reports_dir parameter: " + e.getMessage(), e);
        }

        // A failure reading file_reports_dir or file_trickle_reports_dir above is only logged,
        // leaving the field null for the code that follows.
        itsArchiveDir = Util.getProperty(prop, "file_archive_dir", "");
        itsErrorDir = Util.getProperty(prop, "file_error_dir");
        // Only the text "true", in any case, turns archiving of unmatched files on; any other
        // value leaves it off.
        String archiveFlag = Util.getProperty(prop, "file_load_nomask_archive", "false");
        if (archiveFlag.equalsIgnoreCase("true"))
            itsNoMaskArchive = true;
        else
            itsNoMaskArchive = false;

        // The default queue path is a "Queue" folder inside the reports directory.
        itsQueuedDir = Util.getProperty(prop, "file_queue_dir", itsOutputDir + File.separator + "Queue");
        try
        {
            // mkdir creates only the final folder, so the parent path must already exist; its
            // result is not checked, and a failure here shows up later when files are moved into
            // the queue.
            File queueDir = new File(itsQueuedDir);
            if (!queueDir.exists())
                queueDir.mkdir();
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, "Error creating queue directory: " + e.getMessage(), e);
        }

        // Pointing the first poll at the queue directory makes files left there by a previous run
        // the first ones processed.
        itsPollingDir = itsQueuedDir;

        // Watching is on unless the property is set to something other than "true".
        itsEnableDirectoryWatch = Util.getProperty(prop, "file_load_directory_watch", "true").equalsIgnoreCase("true");
        if (itsEnableDirectoryWatch)
        {
            // The watcher observes the reports directory, not the queue, and run waits on it for
            // at most itsDelay milliseconds per pass.
            itsPollingDirWatcher = new DirectoryWatcher(itsOutputDir);
            Thread pollingDirWatcher = new Thread(itsPollingDirWatcher);
            pollingDirWatcher.setDaemon(true);
            pollingDirWatcher.setName("directory_watch_service");
            pollingDirWatcher.start();
            threadMonitor.getInstance().addThread(pollingDirWatcher);
        }

        String classname;
        pdrFileEventInt fileEventHandler = null;
        // Read now but parsed only after the threads start, so a non-numeric value makes parseInt
        // throw out of initialiseLoader and run then exits the process.
        String inactivityTimeout = Util.getProperty(prop, "file_load_inactivity_timeout", "");

        try
        {
            // The class is built through its no-argument constructor, and the one instance is set
            // on every worker's config, so all workers share it; on any failure it stays null.
            classname = Util.getProperty(prop, "file_load_event_class", "");
            if (!Util.isBlank(classname))
            {
                Class classdef = Class.forName(classname);
                fileEventHandler = (pdrFileEventInt) classdef.getDeclaredConstructor().newInstance();
            }
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, "Error instantiating file event handler class: " + e.getMessage(), e);
        }

        String managementSchema = Util.getProperty(prop, "pdr_management_schema", "");
        String configProvider = Util.getProperty(prop, "pdr_config_provider", "DATABASE");
        String configProviderFile = Util.getProperty(prop, "pdr_config_provider_file", "");
        // db_logging and db_config_update default to on, while automated recovery and purge
        // default to off.
        itsDatabaseLoggingEnabled = Util.getProperty(prop, "db_logging", "true").equalsIgnoreCase("true");
        itsDatabaseConfigUpdateEnabled = Util.getProperty(prop, "db_config_update", "true").equalsIgnoreCase("true");
        boolean automatedRecovery = Util.getProperty(prop, "file_load_automated_recovery", "false").equalsIgnoreCase("true");
        // Recovery is checked before purge, so with db_logging=false, recovery=true and
        // purge=true, logging is switched on here and the purge check below then keeps purge on.
        if (automatedRecovery && !itsDatabaseLoggingEnabled)
        {
            Util_Logger.warning(logger, "Configuration inconsistency, database logging is required for automated recovery " +
                    "feature, enabling database logging feature");
            itsDatabaseLoggingEnabled = true;
        }

        boolean automatedPurge = Util.getProperty(prop, "file_load_automated_purge", "false").equalsIgnoreCase("true");
        if (automatedPurge && !itsDatabaseLoggingEnabled)
        {
            Util_Logger.warning(logger, "Configuration inconsistency, database automated purge can only be activated when database " +
                    "logging feature is enabled, disabling automated database purging feature");
            automatedPurge = false;
        }

        LockManager.getInstance();
        // The start-up timestamp doubles as the SUPPORT value, so a later edit of that row to any
        // other non-blank value triggers a configuration dump in run.
        itsConfigDumpFlag = Util.dateToStr(new Date(), "dd/MM/yyyy HH:mm:ss");
        itsParticipantId = Util.getProperty(prop, "participant_identifier", "");
        itsDatabaseInstanceId = Util.getProperty(prop, "instance_identifier", "");

        // --------------------
        // Now validate the database before we do anything
        // --------------------
        DbHandler dbHandler = DbManager.getDbHandler();
        Connection connection = null;

        // When no connection can be had, the table check is skipped with a warning and start-up
        // goes on.
        try
        {
            try
            {
                connection = DbManager.getDbConnection();
            }
            catch (Exception exception)
            {
                DbManager.freeDbConnection(connection);
                Util_Logger.warning(logger, "Unable to get connection to database to validate PDR_* management tables exist");
                connection = null;
            }

            if (connection != null)
            {
                // Tables are checked from oldest to newest, so the first missing one picks the
                // message: no PDR_REPORT_RECORDS asks for the create script, while a missing
                // PDR_MARKET_CONFIG or PDR_DATA_FILTER_CONFIG asks for the 7.4 or 7.5 update
                // script.
                if (!dbHandler.checkTableExists(connection, managementSchema, "PDR_REPORT_RECORDS"))
                    throw new Exception("Detected missing PDR_* management tables. Please run SQL script to create management tables " +
                            "in database");
                else if (!dbHandler.checkTableExists(connection, managementSchema, "PDR_MARKET_CONFIG"))
                    throw new Exception("Detected missing PDR_* management tables. Please run SQL script to update management tables " +
                            "in database to v7.4");
                else if (!dbHandler.checkTableExists(connection, managementSchema, "PDR_DATA_FILTER_CONFIG"))
                    throw new Exception("Detected missing PDR_* management tables. Please run SQL script to update management tables " +
                            "in database to v7.5");

                DbManager.freeDbConnection(connection);
            }
        }
        catch (Exception exception)
        {
            // A thrown missing-table exception lands here too, so it is only logged and start-up
            // continues.
            DbManager.freeDbConnection(connection);
            Util_Logger.error(logger, "Error validating database: " + exception.getMessage(), exception);
        }
        // --------------------

        // --------------------
        // Update table version flags
        // --------------------
        try
        {
            // The cache must be loaded before the workers are built, since processFile reads
            // report-type config from it.
            connection = DbManager.getDbConnection();
            pdrConfigManager configManager = pdrConfigManager.getInstance();
            configManager.setConfigProvider(configProvider, managementSchema, configProviderFile);
            configManager.reloadCache(connection);
            // The four rows are written with updateConfig, which does not commit, so this single
            // commit makes them visible together.
            if (itsDatabaseConfigUpdateEnabled)
            {
                updateConfig(connection, "VERSION", "Server Version", "STATUS", VERSION);
                updateConfig(connection, "PARTICIPANT", "Participant ID", "STATUS", itsParticipantId);
                updateConfig(connection, "INSTANCE", "Database Instance", "STATUS", itsDatabaseInstanceId);
                updateConfig(connection, "SUPPORT", "Support Configuraton Dump", "STATUS", itsConfigDumpFlag);
                connection.commit();
            }

            DbManager.freeDbConnection(connection);
        }
        catch (Exception exception)
        {
            DbManager.freeDbConnection(connection);
            Util_Logger.warning(logger, "Error updating version number in PDR_CONFIG table: " + exception.getMessage(), exception);
        }
        // --------------------

        ArrayList<Integer> threads = new ArrayList<>();

        // An explicit list in file_load_threads_active takes precedence; only when it is blank
        // does file_load_threads give a count of ids from 1.
        String threads_active = Util.getProperty(prop, "file_load_threads_active", null);
        if (Util.isBlank(threads_active))
        {
            // With file_load_threads=3 the ids are 1, 2 and 3.
            int numthreads = Integer.parseInt(Util.getProperty(prop, "file_load_threads", "1"));
            for (int x = 1; x <= numthreads; x++)
                threads.add(x);
        }
        else
        {
            // With "1,3,x" the ids are 1 and 3, and "x" is skipped with a warning.
            String as[] = Util.getColumns(threads_active, ',');
            for (String v1 : as)
            {
                if (Util.isInteger(v1))
                    threads.add(Integer.parseInt(v1));
                else
                    Util_Logger.warning(logger, "Ignoring invalid loader thread '" + v1 + "', use integer");
            }
        }

        pdrLoaderThreadManager handlerManager = pdrLoaderThreadManager.getInstance();
        threadMonitor monitor = threadMonitor.getInstance();

        try
        {
            // The global java_date_format is the fallback for each thread's own date format.
            String javaDateFormat = Util.getProperty(prop, "java_date_format");
            for (int i : threads)
            {
                // Every per-thread setting is looked up by the thread id, so with active ids 2 and
                // 5 the keys are file_load_thread_2_inc and file_load_thread_5_inc, not 1 and 2.
                String includemask = Util.getProperty(prop, "file_load_thread_" + i + "_inc", null);
                String excludemask = Util.getProperty(prop, "file_load_thread_" + i + "_exc", null);
                String masktype = Util.getProperty(prop, "file_load_thread_" + i + "_mask_mode", "EXCLUSIVE");
                String cpupriority = Util.getProperty(prop, "file_load_thread_" + i + "_cpu_priority", "norm");
                String fileorder = Util.getProperty(prop, "file_load_thread_" + i + "_process_order", "OLDEST");
                String dateFormat = Util.getProperty(prop, "file_load_thread_" + i + "_date_format", javaDateFormat);

                // Shared settings such as directories and batch sizes are read again from the
                // properties for each worker, so all workers get the same values for those.
                pdrLoaderThreadConfig config = new pdrLoaderThreadConfig();
                config.Id = i;
                config.Name = "Thread " + i;
                config.Description = Util.getProperty(prop, "file_load_thread_" + i + "_description", config.Name);
                config.Db = dbHandler;
                config.IncludeFileMask = includemask;
                config.ExcludeFileMask = excludemask;
                config.FileMaskMode = masktype;
                config.ProcessOrder = fileorder;
                config.Delay = itsDelay;
                config.FailWaitInterval = itsFailWaitInterval;
                config.DatabaseLoggingEnabled = itsDatabaseLoggingEnabled;
                config.FileEventHandler = fileEventHandler;
                config.MaxTransactionBatch = Integer.parseInt(Util.getProperty(prop, "db_max_transaction_batch"));
                config.MaxTransactionSize = Integer.parseInt(Util.getProperty(prop, "db_max_transaction_size", "-1"));
                config.ReportsDir = Util.getProperty(prop, "file_reports_dir");
                config.ArchiveDir = Util.getProperty(prop, "file_archive_dir", "");
                config.ErrorDir = Util.getProperty(prop, "file_error_dir");
                config.TempDir = Util.getProperty(prop, "file_temp_dir");
                config.LogDir = Util.getProperty(prop, "file_log_dir");
                config.HeartbeatFile = Util.getProperty(prop, "file_load_heartbeat_file", "");
                config.DefaultDestinationSchema = Util.getProperty(prop, "db_schema_default", "");
                config.FileLoadTableCommit = Util.getProperty(prop, "file_load_table_commit", "false").equalsIgnoreCase("true");
                config.InstanceDataSources = Util.getProperty(prop, "instance_data_sources", null);

                config.JavaDateFormat = dateFormat;
                // The worker object is registered with pdrLoaderThreadManager below; processFile,
                // stop, hasTasks and the status report all reach workers only through that
                // registry.
                pdrLoaderThread handler = new pdrLoaderThread(config);

                Thread t = new Thread(handler);
                // Workers are non-daemon, unlike every helper thread started here, so the JVM
                // keeps running while any worker is alive.
                t.setDaemon(false);
                t.setName("worker_thread_" + i);
                // Any value other than "low" or "high" leaves the default priority.
                if (cpupriority.equalsIgnoreCase("low"))
                    t.setPriority(Thread.MIN_PRIORITY);
                else if (cpupriority.equalsIgnoreCase("high"))
                    t.setPriority(Thread.MAX_PRIORITY);

                t.start();

                handlerManager.registerHandler(handler);
                monitor.addThread(t);
                // Starts are spaced one second apart, so N workers add about N seconds to
                // start-up.
                Thread.sleep(1000);
            }
        } 
        catch (Exception e)
        {
            // The try wraps the whole loop, so an exception for one id, such as a non-numeric
            // db_max_transaction_batch, stops the remaining ids from being created, while workers
            // already started keep running.
            Util_Logger.error(logger, "Error detected in pdrLoader creating threads: " + e.getMessage(), e);
        }
        // Set only after every worker has started, so the one-second spacing does not count toward
        // inactivity.
        itsLastBusyTime = new Date(); // start idle timeout now

        pdrRecoveryManager recoveryManager = pdrRecoveryManager.getInstance();

        // The three recovery helpers are daemons; the recovery manager keeps the manifest and
        // reconciliation instances, and the reconciliation one is also added as a monitor check.
        if (automatedRecovery)
        {
            itsAutomatedRecoveryTimeout = Integer.parseInt(Util.getProperty(prop, "file_load_automated_recovery_timeout", "30")); // mins

            pdrManifestThread manifestThread = new pdrManifestThread();
            Thread t = new Thread(manifestThread);
            t.setDaemon(true);
            t.setName("manifest");
            t.start();
            monitor.addThread(t);
            recoveryManager.setManifestThread(manifestThread);

            pdrReconciliationThread reconciliationThread = new pdrReconciliationThread();
            t = new Thread(reconciliationThread);
            t.setDaemon(true);
            t.setName("reconciliation");
            t.start();
            monitor.addThread(t);
            monitor.addCheck(reconciliationThread);
            recoveryManager.setReconciliationThread(reconciliationThread);

            pdrRequestTimeoutThread timeoutThread = new pdrRequestTimeoutThread();
            t = new Thread(timeoutThread);
            t.setDaemon(true);
            t.setName("timeout");
            t.start();
            monitor.addThread(t);
        }

        // Parsed here, after the workers and recovery helpers have been started.
        if (!Util.isBlank(inactivityTimeout))
            itsInactivityTimeoutSecs = Integer.parseInt(inactivityTimeout);
        else
            itsInactivityTimeoutSecs = -1;

        // Registers this loader as a monitor check; the get-check methods below supply its values.
        monitor.addCheck(this);
        itsDatabaseCacheTimeout = Integer.parseInt(Util.getProperty(prop, "db_cache_timeout", "-1")); // -1 means never
        // Positive values below 30 are raised to the minimum: 10 becomes 30, while -1 or 0 stays
        // and disables clearing.
        if (itsDatabaseCacheTimeout > 0 && itsDatabaseCacheTimeout < 30)
        {
            itsDatabaseCacheTimeout = 30;
            Util_Logger.warning(logger, "Minimum interval for database cache timeout is " + itsDatabaseCacheTimeout
                    + " minutes");
        }

        // The purge flag may have been turned off above when database logging is disabled.
        if (automatedPurge)
        {
            pdrLoaderDbPurgeThread dbPurger = new pdrLoaderDbPurgeThread(prop, dbHandler);
            Thread t = new Thread(dbPurger);
            t.setDaemon(true);
            t.setName("purge");
            t.start();
            monitor.addThread(t);
        }

        try
        {
            // The filesystem purge thread is started only when its own configuration is present in
            // the properties; a construction error is logged and start-up continues.
            FilePurgeThread filePurgeThread = new FilePurgeThread(prop);
            if (filePurgeThread.getHasConfiguration())
            {
                Thread fileThread = new Thread(filePurgeThread);
                fileThread.setDaemon(true);
                fileThread.setName("filesystem_purge");
                fileThread.start();
                monitor.addThread(fileThread);
            }
        }
        catch (Exception e)
        {
            Util_Logger.errorNoRaise(logger, "Error creating filesystem purge thread: " + e.getMessage(), e);
        }

        // Unlike the other recovery helpers, the subscription thread starts whether or not
        // automated recovery is on.
        pdrSubscriptionThread subscriptionThread = new pdrSubscriptionThread();
        Thread t = new Thread(subscriptionThread);
        t.setDaemon(true);
        t.setName("subscription");
        t.start();
        monitor.addThread(t);
        recoveryManager.setSubscriptionThread(subscriptionThread);

        // Handlers are added both by package scan and one by one.
        WebServer.getInstance().addHandlersFromPackage("au.com.dranedex.Pdr.Loader.API");
        WebServer.getInstance().addHandler(WebAPILoaderThreads.class);
        WebServer.getInstance().addHandler(WebAPILoaderThreadStatus.class);
        WebServer.getInstance().addHandler(WebAPILoaderThreadConfiguration.class);
        WebServer.getInstance().addHandler(WebAPIDataInterchangeReports.class);
        WebServer.getInstance().addHandler(WebAPIDataInterchangeReportConfig.class);
        WebServer.getInstance().addHandler(WebAPIDataInterchangeConfig.class);
        WebServer.getInstance().addHandler(WebAPIDataInterchangeRowFilters.class);
        WebServer.getInstance().addHandler(WebAPIDataModelUpdates.class);
        WebServer.getInstance().addHandler(WebAPIDataInterchangeTableConfig.class);
        WebServer.getInstance().addHandler(WebAPIDataInterchangeMarketConfig.class);
        WebServer.getInstance().addHandler(WebAPIDataInterchangeRequestStatus.class);
        WebServer.getInstance().addHandler(WebAPIDataInterchangeRequestLog.class);
        WebServer.getInstance().addHandler(WebAPIDataInterchangeManifestStatus.class);
        WebServer.getInstance().addHandler(WebAPIDataInterchangeTransactionTypes.class);
        WebServer.getInstance().addHandler(WebAPIDataInterchangeControl.class);
        WebServer.getInstance().addHandler(WebAPIDataInterchangeLatestData.class);
        WebServer.getInstance().addHandler(WebAPIFileLoadErrors.class);
        // Set last so run's loop and getIsReady see the loader as ready only once every thread and
        // handler is in place.
        itsIsReady = true;
    }

    /**
     * True only when a positive inactivity timeout was configured; with the default -1 the check
     * is unavailable.
     */
    public boolean getCheckIsAvailable()
    {
        return itsInactivityTimeoutSecs > 0;
    }

    /**
     * Returns the time last stored through setLastBusyTime, or the start-up time if none was
     * stored.
     */
    public java.util.Date getCheckTimestamp()
    {
        return itsLastBusyTime;
    }

    /**
     * The configured inactivity timeout in seconds, the same value getCheckIsAvailable tests.
     */
    public int getCheckBusinessCycleSeconds()
    {
        return itsInactivityTimeoutSecs;
    }

    public String getCheckDescription()
    {
        return "pdrLoader";
    }

    /**
     * Always true for this check.
     */
    public boolean getCheckIsFatal()
    {
        return true;
    }

    /**
     * Empty: there is nothing to reset on the loader itself.
     */
    public void resetThread()
    {
    }

    /**
     * Builds a tree with the loader's identifiers, the config manager's own report, and a
     * "Threads" node holding one report per registered worker.
     */
    public threadMonitorStatusItem getStatusReport()
    {
        threadMonitorStatusItem returnItem = new threadMonitorStatusItem("pdrLoader");
        returnItem.addItem("Participant ID", itsParticipantId);
        returnItem.addItem("Database Instance", itsDatabaseInstanceId);
        returnItem.addItem(pdrConfigManager.getInstance().getStatusReport());
        threadMonitorStatusItem threadReport = new threadMonitorStatusItem("Threads");

        for (pdrLoaderThread thread : pdrLoaderThreadManager.getInstance().getHandlers())
            threadReport.addItem(thread.getStatusReport());

        returnItem.addItem(threadReport);

        return returnItem;
    }

    /**
     * Upsert into PDR_CONFIG: an update of PARAM_VALUE is tried first and, if it hits no row, a
     * full insert follows. On the first start VERSION has no row, so it is inserted with its
     * description and group; later starts update the value only and leave the description and
     * group as first written. The connection is not committed here; the caller commits. Errors are
     * logged as warnings and never thrown.
     */
    public void updateConfig(Connection dbConnection, String paramName, String paramDescription, String paramGroup, String paramValue)
    {
        if (itsDatabaseConfigUpdateEnabled)
        {
            PreparedStatement stmt = null;

            try
            {
                DbHandler dbHandler = DbManager.getDbHandler();
                String managementSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();
                stmt = dbConnection.prepareStatement("update " + dbHandler.getTableReference(managementSchema, "PDR_CONFIG")
                        + " set PARAM_VALUE = ? where PARAM_NAME = ?");
                stmt.setString(1, paramValue);
                stmt.setString(2, paramName);
                // Named insertcount, but it holds the number of rows the update changed.
                int insertcount = stmt.executeUpdate();
                if (insertcount == 0)
                {
                    stmt.close();
                    stmt = dbConnection.prepareStatement("insert into " + dbHandler.getTableReference(managementSchema, "PDR_CONFIG")
                            + " (PARAM_NAME,DESCRIPTION,PARAM_GROUP,PARAM_VALUE) VALUES (?,?,?,?)");
                    stmt.setString(1, paramName);
                    stmt.setString(2, paramDescription);
                    stmt.setString(3, paramGroup);
                    stmt.setString(4, paramValue);
                    stmt.executeUpdate();
                }
                stmt.close();
            }
            catch (Exception e)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception exception)
                {
                }

                Util_Logger.warning(logger, "Error updating " + paramName + " in PDR_CONFIG table: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Returns the PARAM_VALUE for one name, or null when there is no row, when config update is
     * disabled, or on any error; with several matching rows the last one read wins.
     */
    private String getConfig(Connection dbConnection, String paramName)
    {
        String name = null;
        if (itsDatabaseConfigUpdateEnabled)
        {
            PreparedStatement stmt = null;
            ResultSet rs = null;

            try
            {
                DbHandler dbHandler = DbManager.getDbHandler();
                String managementSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();
                stmt = dbConnection.prepareStatement("select PARAM_VALUE from " + dbHandler.getTableReference(managementSchema, "PDR_CONFIG")
                    + " where PARAM_NAME = ?");
                stmt.setString(1, paramName);
                rs = stmt.executeQuery();
                while (rs.next())
                    name = rs.getString(1);
                rs.close();
                stmt.close();
            }
            catch (Exception e)
            {
                try
                {
                    rs.close();
                }
                catch (Exception exception)
                {
                }

                try
                {
                    stmt.close();
                }
                catch (Exception exception)
                {
                }
                Util_Logger.warning(logger, "Error selecting " + paramName + " in PDR_CONFIG table: " + e.getMessage(), e);
            }
        }
        return name;
    }

    public String getQueuedDir()
    {
        return itsQueuedDir;
    }

    public boolean getIsReady()
    {
        return itsIsReady;
    }

    public String getAppName()
    {
        return APP_NAME;
    }

    public String getAppVersion()
    {
        return VERSION;
    }

    public Properties getConfiguration()
    {
        return itsConfiguration;
    }

    /**
     * Clearing itsIsReady ends run's loop after its current pass, then each registered worker is
     * told to stop.
     */
    public void stop()
    {
        itsIsReady = false;

         for (pdrLoaderThread thread : pdrLoaderThreadManager.getInstance().getHandlers())
            thread.stop();
    }

    /**
     * True if any registered worker reports queued work; once one does, the || skips hasTasks on
     * the rest.
     */
    public boolean hasTasks()
    {
        boolean hasfiles = false;
        for (pdrLoaderThread thread : pdrLoaderThreadManager.getInstance().getHandlers())
            hasfiles = hasfiles || thread.hasTasks();

         return hasfiles;
    }

    /**
     * Polls every 500 ms until no registered worker reports ready, then stops the monitor manager,
     * so it should follow stop; there is no time limit on this wait.
     */
    public void finaliseShutdown()
    {
        boolean waitmore = true;

        while (waitmore)
        {
            waitmore = false;
             for (pdrLoaderThread thread : pdrLoaderThreadManager.getInstance().getHandlers())
                waitmore = (waitmore || thread.getIsReady());
             
            if (waitmore)
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException interruptedexception)
                {
                }
            }
        }
        pdrMonitorManager.getInstance().stop();
    }

    public Date getLastBusyTime(Date lastbusytime)
    {
        return itsLastBusyTime;
    }

    /**
     * Lets other code record activity; the time feeds both the inactivity check and the
     * reconciliation window in run.
     */
    public void setLastBusyTime(Date lastbusytime)
    {
        itsLastBusyTime = lastbusytime;
    }

    /**
     * A null name is ignored; otherwise it defers to the File overload.
     */
    public synchronized void processFile(String filename, boolean trickle, boolean allowmove)
    throws ApplicationException
    {
        if (filename != null)
            processFile(new File(filename), trickle, allowmove);
    }

    /**
     * Synchronized on the loader, so calls from run's polling and from any other caller are
     * handled one at a time. The file is moved into the queue directory, a task is built on the
     * queued path, its settings are taken from the report-type config, and the task is offered to
     * every worker. A file that is null or no longer exists is ignored without error.
     */
    public synchronized void processFile(File file, boolean trickle, boolean allowmove)
    throws ApplicationException
    {
        if (file != null && file.exists())
        {
            String filename;
            String queuedFileUrl;
            File queuedFile;

            filename = file.getName();
            // The queued path keeps the file's own name, so a file already in the queue directory
            // maps onto itself.
            queuedFileUrl = Util.getFileUrl(itsQueuedDir + File.separator + file.getName());
            queuedFile = new File(queuedFileUrl);

            try
            {
                // A failed move is only logged; the task is still built on the queued path.
                FileUtilities.renameFile(file, queuedFile);
            }
            catch (Exception e)
            {
                Util_Logger.error(logger, "Error moving file " + file.getPath() + " to queue directory: " + e.getMessage(), e);
            }

            pdrLoaderTask task = null;
            String parts[] = null;
            String filetype;
            pdrLoaderFileInt processor = null;

            task = new pdrLoaderTask(queuedFileUrl, trickle, allowmove);
            // The file type is the last column of the name split on '.', so "REPORT.CSV" gives
            // "CSV" and selects that handler.
            parts = Util.getColumns(filename, '.');
            filetype = parts[parts.length - 1];
            processor = pdrLoaderFileFactory.getInstance().getHandler(filetype);
            try
            {
                task.setProcessor(processor);
            }
            catch (ApplicationException e)
            {
                // A file whose name its handler cannot read fails: it goes to the error folder.
                try
                {
                    FileUtilities.archiveFile(queuedFileUrl, itsErrorDir);
                }
                catch (Exception e2)
                {
                    Util_Logger.errorNoRaise(logger, "Error moving file " + queuedFileUrl + " to error directory: " + e2.getMessage(), e2);
                }
                throw e;
            }

            // Only handlers that load data use report-type settings; any other file gets the
            // defaults below: active, no override, not sequential, priority 1.
            if (processor.loadsData())
            {
                pdrConfigManager configManager = pdrConfigManager.getInstance();
                pdrReportTypeConfig reportConfig = configManager.getReportTypeConfig(task.getReportType());

                task.setTransactionTypeOverride(reportConfig.getTransactionTypeOverride());
                task.setIsActive(reportConfig.getIsActive());
                task.setSequentialProcess(reportConfig.getSequentialProcess());

                // Report types whose market is SYSTEM lock on the SYSTEM entity; noNull guards
                // against a report config with no market.
                if (Util.noNull(reportConfig.getMarket()).equalsIgnoreCase(MARKET_SYSTEM))
                    task.setLockEntity(MARKET_SYSTEM);

                // Trickle files take the report type's archive priority, and normal files its
                // process priority.
                if (trickle)
                    task.setPriority(reportConfig.getArchivePriority());
                else
                    task.setPriority(reportConfig.getProcessPriority());
            }
            else
            {
                task.setTransactionTypeOverride(null);
                task.setIsActive(true);
                task.setSequentialProcess(false);
                task.setPriority(1);
            }

            // PDR_CONFIG files are always active and sequential, whatever the branch above chose.
            if (task.getReportType().equalsIgnoreCase("PDR_CONFIG") == true)
            {
                task.setSequentialProcess(true);
                task.setIsActive(true);
            }

            Util_Logger.debug(logger, "Adding load file task " + queuedFileUrl);
            boolean processed = false;
            // The task is offered to every thread, and TASK_ACCEPT counts as accepted. Because
            // the loop does not stop at the first acceptance, more than one thread may accept the
            // same task.
            for (pdrLoaderThread handler : pdrLoaderThreadManager.getInstance().getHandlers())
            {
                if (handler.accept(task) == pdrLoaderThread.TASK_ACCEPT)
                    processed = true;
            }

            // A file no worker accepted either goes to the archive directory or stays in the queue
            // directory, which run polls only on its first pass.
            if (!processed)
            {
                if (itsNoMaskArchive)
                {
                    try
                    {
                        FileUtilities.archiveFile(task.getFilename(), itsArchiveDir);
                        Util_Logger.info(logger, task.getFilename() + " archived as no matching file masks");
                    }
                    catch (Exception e)
                    {
                        Util_Logger.error(logger, "Error moving file " + task.getFilename() + " to archive directory, no matching file masks");
                    }
                }
                else
                {
                    Util_Logger.warning(logger, task.getFilename() + " has no matching file mask in loader threads");
                }
            }
        }
    }

    /**
     * Shorthand for a non-trickle file that may be moved.
     */
    public synchronized void processFile(String filename)
    throws ApplicationException
    {
        processFile(filename, false, true);
    }

    /**
     * Processes every unlocked regular file in one directory, oldest first by the shared
     * comparator. A null listing is taken as an access problem and only logged. Because the try
     * wraps the whole loop, an exception from processFile, such as a name its handler rejects,
     * ends this pass and leaves the remaining files for the next poll.
     */
    private void pollDirectory(String directory, boolean trickle) 
    {
        Util_Logger.debug(logger, "Commencing catch-all poll of reports directory");
        File file;
        File filelist[];

        try
        {
            file = new File(directory);
            filelist = file.listFiles();
            if (filelist != null)
            {
                Arrays.sort(filelist, FileComparator.getComparator("OLDEST"));

                for (int i = 0; i < filelist.length; i++)
                {
                    // The exists check repeats because an earlier file in the same loop may have
                    // taken time; files still locked by a writer wait for a later poll.
                    if (filelist[i].exists() && filelist[i].isFile() && FileUtilities.checkFileIsNotLocked(filelist[i].getPath()))
                        processFile(filelist[i], trickle, true);
                }

                // A listing that succeeds moves all later polls to the reports directory, even if
                // this call read the queue or trickle directory.
                itsPollingDir = itsOutputDir;
            }
            else
            {
                Util_Logger.warning(logger, "Detected network problem accessing " + itsOutputDir + " in loader", null);
            }
        }
        catch (Exception e)
        {
            Util_Logger.warning(logger, "Error in reports directory poll: " + e.getMessage(), e);
        }
    }

    /**
     * Calls initialiseLoader and then loops until stop clears itsIsReady. Each pass may reload the
     * config cache, polls the report directories, logs worker load, does idle-time housekeeping,
     * and then waits for a new file or for itsDelay.
     */
    @Override
    public void run()
    {
        // Counts nominal waiting, not measured time: each pass adds the full itsDelay even when
        // the watcher wakes early.
        int totalwaittime = 0;
        try
        {
            initialiseLoader();
        }
        catch (Exception e)
        {
            Util_Logger.errorNoRaise(logger, "Detected initialisation error: " + e.getMessage(), e);
            // Only exceptions that escape initialiseLoader reach here, and they end the process
            // with status -1.
            System.exit(-1);
        }

        while (itsIsReady) {
            pdrConfigManager configManager = pdrConfigManager.getInstance();

            // The cache reloads once the counter passes 120000 ms or the manager reports its cache
            // expired; with a 5000 ms delay the counter reaches 125000 after 25 passes, so the
            // reload happens on the 26th.
            if (totalwaittime > 120000 || configManager.getCacheExpired())
            {
                Connection connection = null;

                try
                {
                    connection = DbManager.getDbConnection();
                    configManager.reloadCache(connection);
                    if (itsDatabaseConfigUpdateEnabled)
                    {
                        String newflag = getConfig(connection, "SUPPORT");
                        // A non-blank SUPPORT value that differs from the one last seen asks the
                        // recovery manager for a configuration dump, and the new value is stored
                        // so the dump is requested only once per change.
                        if (!Util.isBlank(newflag) && !newflag.equalsIgnoreCase(itsConfigDumpFlag))
                        {
                            pdrRecoveryManager.getInstance().setConfigDump(true);
                            itsConfigDumpFlag = newflag;
                        }
                    }
                }
                catch (Exception e)
                {
                    Util_Logger.errorNoRaise(logger, "Error reloading configuration cache: " + e.getMessage(), e);
                }
                finally
                {
                    DbManager.freeDbConnection(connection);
                }
                // Reset even when the reload failed, so a failure is retried only after the next
                // two minutes of delays.
                totalwaittime = 0;
            }

            pollDirectory(itsPollingDir, false);

            // The trickle directory is polled only when the reports directory is the current
            // target, so it is skipped on the first pass, which reads the queue.
            if (itsPollingDir.equalsIgnoreCase(itsOutputDir))
                pollDirectory(itsOutputTrickleDir, true);

            // Forces later passes onto the reports directory even when pollDirectory failed before
            // switching it.
            itsPollingDir = itsOutputDir;

            int numbusy = 0;
            for (pdrLoaderThread thread : pdrLoaderThreadManager.getInstance().getHandlers())
            {
                if (thread.getIsBusy())
                    numbusy++;
            }

            // With four workers and one busy this logs "3 threads idle, 1 threads busy"; the
            // housekeeping below runs only when no worker is busy.
            if (numbusy > 0)
            {
                Util_Logger.info(logger, (pdrLoaderThreadManager.getInstance().getHandlers().size() - numbusy) + " threads idle, " + numbusy + " threads busy");
            }
            else
            {
                if (itsDatabaseCacheTimeout > 0)
                {
                    DbHandlerMetadataManager metadataManager = DbHandlerMetadataManager.getInstance();
                    // The metadata cache is cleared when its last flush is older than the timeout;
                    // with 30 minutes, a flush 45 minutes ago is cleared and one 10 minutes ago is
                    // kept.
                    if (metadataManager.getCacheFlushDate().before(Util.dateOffset(new Date(), -itsDatabaseCacheTimeout, Calendar.MINUTE)))
                        metadataManager.clearCache();
                }
                // Reconciliation runs only while the last activity is within the recovery timeout:
                // with 30 minutes and last activity at 10:00, a pass at 10:20 runs it and one at
                // 10:40 does not.
                if (itsLastBusyTime.after(Util.dateOffset(new Date(), -itsAutomatedRecoveryTimeout, Calendar.MINUTE)))
                    pdrRecoveryManager.getInstance().runReconciliation();
            }

            try
            {
                // Exceptions from the wait or sleep, including interruption, are swallowed so the
                // loop simply goes on to the next pass.
                if (itsEnableDirectoryWatch)
                {
                    Util_Logger.debug(logger, "Waiting for file create event (max " + itsDelay + "ms) in loader");
                    itsPollingDirWatcher.waitForFile(itsDelay);
                }
                else
                {
                    Util_Logger.debug(logger, "Sleeping for " + itsDelay + "ms in loader");
                    Thread.sleep(itsDelay);
                }
            }
            catch (Exception e)
            {}
            totalwaittime += itsDelay;
        }
    }

}
