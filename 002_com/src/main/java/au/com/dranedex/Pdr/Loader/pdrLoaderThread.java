/*
 * Runs one loader worker that accepts file tasks into its own priority work queue when their names
 * pass the include/exclude masks. In a loop it claims each task through the shared LockManager,
 * opens a database connection, hands the file to the task's processor and commits. The file is
 * then archived, moved to the error directory or deleted. Other threads call accept, stop and the
 * status getters while run executes on the worker thread; accept and queue removal synchronize on
 * the queue, and itsWakeUp cuts the idle sleep short. A priority-bumped task keeps its line
 * position and stays queued so a later pass resumes it, while completed tasks are removed and
 * counted.
 */
package au.com.dranedex.Pdr.Loader;

import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Processor.pdrLoaderFileDataLoadConfig;
import au.com.dranedex.Pdr.Loader.Processor.pdrLoaderFileInt;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitorCPU;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderThread implements Runnable {
	private static Logger logger = LoggerFactory.getLogger(pdrLoaderThread.class);

	/**
	 * Status values passed to the processor's audit update; PRIORITY_BUMPED also leaves the file
	 * in place so a later pass can resume it.
	 */
	public final static String PRIORITY_BUMPED = "PRIORITY_BUMPED";
	public final static String SUCCESS = "SUCCESS";
	public final static String PROCESSING = "PROCESSING";
	public final static String FAILED = "FAILED";
	public final static String REREQUEST = "RE-REQUEST";
	public final static String REREQUESTED = "RE-REQUESTED";

	/**
	 * The constructor compares ProcessOrder against the literal OLDEST, ignoring case, so any
	 * other or blank value gives newest-first order.
	 */
	public final static String PROCESS_ORDER_NEWEST = "NEWEST";
	public final static String PROCESS_ORDER_OLDEST = "OLDEST";
	
	/**
	 * Results of accept: TASK_ACCEPT when the mask check passes, and TASK_REJECT_ON_MASK when it
	 * fails or throws.
	 */
	public final static int TASK_ACCEPT = 0;
	public final static int TASK_REJECT_ON_MASK = 1;
	public final static int TASK_REJECT_UNKNOWN = 2;

	private pdrLoaderThreadConfig itsConfig;
	private String itsReportsDir;
	private String itsArchiveDir;
	private String itsErrorDir;
	private String itsTempDir;
	private File itsHeartbeatFile;
	private String itsDefaultDestinationSchema;
	/**
	 * Lower-cased, comma-split masks that stay null when the config has none; they are passed as
	 * they are to Util.checkFileMask together with itsFileMaskMode.
	 */
	private String[] itsIncludeFileMask;
	private String[] itsExcludeFileMask;
	private String itsFileMaskMode;
	private int itsMaxTransactionBatch;
	private int itsMaxTransactionSize;

	private int itsDelay;
	private int itsFailWaitInterval;
	private DbHandler itsDb;
	private pdrFileEventInt itsFileEventHandler;
	private int itsId;
	/**
	 * Task currently being processed; it is set just before processFile and cleared when a task is
	 * removed from the queue, and getIsBusy reads it.
	 */
	private pdrLoaderTask itsTask;
	private String[] itsAcceptedDataSources;
	/**
	 * Rows loaded and time taken for the latest file, reset at the start of each processFile;
	 * itsProcessTime stays -1 if the processor never returned normally.
	 */
	private int itsNoDatabaseRowsLoaded;
	private long itsProcessTime;
	/**
	 * Volatile so that stop and accept, called from other threads, are seen by the run loop; the
	 * same holds for itsWakeUp.
	 */
	private volatile boolean itsIsRunning;
	private boolean itsIsReady = false;
	private volatile boolean itsWakeUp = false;
	private pdrLoaderWorkQueue itsTasks;
	private boolean itsDatabaseLoggingEnabled;
	private long itsTotalFilesProcessed;
	private Date itsLastProcessTime;
	private threadMonitorCPU itsCpuProcessStats;

	public pdrLoaderThread(pdrLoaderThreadConfig config) throws ApplicationException, IOException {
		itsConfig = config;

		itsId = config.Id;
		itsDb = config.Db;
		itsDelay = config.Delay;
		itsFailWaitInterval = config.FailWaitInterval;
		itsFileEventHandler = config.FileEventHandler;
		itsDatabaseLoggingEnabled = config.DatabaseLoggingEnabled;
		itsIsRunning = true;
		itsCpuProcessStats = new threadMonitorCPU(0);
		itsMaxTransactionBatch = config.MaxTransactionBatch;
		itsMaxTransactionSize = config.MaxTransactionSize;
		itsReportsDir = config.ReportsDir;
		itsArchiveDir = config.ArchiveDir;
		itsErrorDir = config.ErrorDir;
		itsTempDir = config.TempDir;
		if (!Util.isBlank(config.HeartbeatFile))
			itsHeartbeatFile = new File(config.HeartbeatFile);
		itsDefaultDestinationSchema = config.DefaultDestinationSchema;
		if (config.IncludeFileMask != null)
			itsIncludeFileMask = config.IncludeFileMask.toLowerCase().split(",");
		if (config.ExcludeFileMask != null)
			itsExcludeFileMask = config.ExcludeFileMask.toLowerCase().split(",");
		itsFileMaskMode = config.FileMaskMode;
		itsAcceptedDataSources = config.InstanceDataSources == null ? null : Util.getColumns(config.InstanceDataSources, ',');

		itsTasks = new pdrLoaderWorkQueue();
		// Only OLDEST, case-insensitively, makes the queue append so the oldest task runs first;
		// otherwise new tasks go to the front of their list. For example "oldest" gives FIFO order
		// and a blank value gives newest first.
		boolean oldestOrder = false;
		if (!Util.isBlank(config.ProcessOrder) && config.ProcessOrder.equalsIgnoreCase("OLDEST"))
			oldestOrder = true;
		itsTasks.setFIFO(oldestOrder);

		// Set last so getIsReady reports true only once every field is filled; run clears it on
		// exit.
		itsIsReady = true;
	}

	public String getReportsDir() {
		return itsReportsDir;
	}

	public int getId() {
		return itsId;
	}

	public pdrLoaderThreadConfig getConfig() {
		return itsConfig;
	}

	public boolean getIsBusy() {
		if (itsTask == null)
			return false;
		else
			return !itsTask.getIsComplete();
	}

	public boolean hasTasks() {
		if (itsTasks != null)
			return itsTasks.hasTasks();
		else
			return false;
	}

	/**
	 * Queues the task only when its name passes the masks, and an exception from the mask check
	 * counts as a rejection. Accepting sets itsWakeUp so a sleeping run loop polls again within
	 * about 100 ms.
	 */
	public int accept(pdrLoaderTask task) {
		boolean maskMatches = false;
		int result = TASK_REJECT_UNKNOWN;

		try {
			maskMatches = Util.checkFileMask(task.getName(), itsIncludeFileMask, itsExcludeFileMask, itsFileMaskMode);
		} catch (Exception e) {
			Util_Logger.warning(logger, "Error assessing file mask: " + e.getMessage(), e);
		}

		if (maskMatches) {
			synchronized (itsTasks) {
				itsTasks.addTask(task);
			}

			result = TASK_ACCEPT;
			Util_Logger.debug(logger, "Accepted " + task.getName() + " in loader thread " + itsId);

			itsWakeUp = true;
		} else {
			result = TASK_REJECT_ON_MASK;
			Util_Logger.debug(logger, "Unable to accept task " + task.getName() + " in loader thread " + itsId
					+ " due to file mask rejection");
		}

		return result;
	}

	/**
	 * Loads one file for run and returns the processor's last line number, or 0 when the file no
	 * longer exists. The outcome decides where the file goes: success with archiving moves it to
	 * itsArchiveDir, success without archiving deletes it because archiveDir stays blank, failure
	 * moves it to itsErrorDir, and a priority bump leaves it in place. Processing errors are
	 * swallowed after a rollback; only an audit write failure escapes to run.
	 */
	private int processFile(Connection connection, pdrLoaderTask task) {
		int lineNumber = 0;
		String fileProcessStatus = null;
		String fileProcessStatusMessage = null;
		pdrLoaderFileInt fileProcessor = null;
		String archiveDir = "";
		itsNoDatabaseRowsLoaded = 0;
		itsProcessTime = -1;

		File file = new File(task.getFilename());
		if (file.exists()) {
			try {
				// Per-file settings are copied from this thread's config into the processor before
				// it runs.
				pdrLoaderFileDataLoadConfig config = new pdrLoaderFileDataLoadConfig();
				config.ThreadId = itsId;
				config.AcceptedDataSources = itsAcceptedDataSources;
				config.TempDir = itsTempDir;
				config.DatabaseLoggingEnabled = itsDatabaseLoggingEnabled;
				config.HeartbeatFile = itsHeartbeatFile;
				config.MaxTransactionBatch = itsMaxTransactionBatch;
				config.MaxTransactionSize = itsMaxTransactionSize;
				config.JavaDateFormat = itsConfig.JavaDateFormat;
				config.FileLoadTableCommit = itsConfig.FileLoadTableCommit;

				fileProcessor = task.getProcessor();
				fileProcessor.configure(config);

				// Handler errors are only logged and never stop the load.
				if (itsFileEventHandler != null) {
					try {
						itsFileEventHandler.fileProcessStart(task.getPdrReportId(), task.getFilename(),
								task.getReportType());
					} catch (Exception e) {
						Util_Logger.errorNoRaise(logger, "Error processing file start event in handler in thread ID "
								+ itsId + ": " + e.getMessage(), e);
					}
				}

				lineNumber = fileProcessor.processFile(connection, task);
				fileProcessStatus = SUCCESS;
				fileProcessStatusMessage = "";
				itsNoDatabaseRowsLoaded = fileProcessor.getNoDatabaseRowsLoaded();
				itsProcessTime = fileProcessor.getProcessTime();

				// For a bumping task, run saves the returned line number so the next attempt
				// resumes there, and this status overrides SUCCESS so the file is neither archived
				// nor deleted.
				if (task.getIsPriorityBumping()) {
					Util_Logger.debug(logger, "Thread bumped due to priority.  Thread id " + itsId);

					fileProcessStatus = PRIORITY_BUMPED;
				} else if (task.getSaveToArchive()) {
					archiveDir = itsArchiveDir;
				}

			} catch (Exception e) {
				fileProcessStatus = pdrLoaderThread.FAILED;
				fileProcessStatusMessage = e.getMessage();

				archiveDir = itsErrorDir;

				Util_Logger.errorNoRaise(logger, "Detected error processing " + task.getFilename() + ": " + e.getMessage(), e);

				// Undoes any partial rows from this file before the audit row is written on the
				// same connection.
				try {
					connection.rollback();
				} catch (Exception e2) {
				}

				if (itsFileEventHandler != null) {
					try {
						itsFileEventHandler.fileProcessFailed(task.getPdrReportId(), task.getFilename(),
								itsTask.getReportType(), fileProcessStatusMessage);
					} catch (Exception e1) {
						Util_Logger.errorNoRaise(logger, "Error processing file failed event in handler in thread ID "
								+ itsId + ": " + e1.getMessage(), e1);
					}
				}
			} finally {
				// The audit row is written on every outcome before the file is moved. Failures
				// here roll back and are raised, so the task stays queued and is processed again.
				boolean auditWritten = false;
				try {
					if (fileProcessor != null)
						fileProcessor.updateAuditTable(connection, task, fileProcessStatus, fileProcessStatusMessage);
					auditWritten = true;

					// Bumped files stay where they are for the resumed pass.
					if (!fileProcessStatus.equalsIgnoreCase(PRIORITY_BUMPED)) {
						if (Util.isBlank(archiveDir)) {
							try {
								FileUtilities.deleteFile(task.getFilename());
							} catch (Exception e) {
								Util_Logger.error(logger,
										"Error deleting file " + task.getFilename() + ": " + e.getMessage(), e);
							}
						} else {
							try {
								FileUtilities.archiveFile(task.getFilename(), archiveDir);
							} catch (Exception e) {
								Util_Logger.error(logger,
										"Error moving file " + task.getFilename() + " to archive directory: "
												+ e.getMessage(), e);
							}
						}
					}
				} catch (Exception e) {
					try {
						connection.rollback();
					} catch (Exception e2) {
					}

					Util_Logger.errorNoRaise(logger,
							"Detected error updating audit table for " + task.getFilename() + ": " + e.getMessage(), e);
					// Once the audit row is committed the data is in; a failed move or delete must
					// not make the file load again.
					if (!auditWritten)
						throw new RuntimeException(e);
				}
			}
		}

		return lineNumber;
	}

	public boolean getIsReady() {
		return itsIsReady;
	}

	public void stop() {
		itsIsRunning = false;
	}

	/**
	 * Each outer iteration makes passes over the queue, then updates CPU stats and sleeps. A pass
	 * repeats while tasks remain, the previous pass obtained a lock, a non-bumped task was reached
	 * and the connection worked. Any exception inside a pass is logged, and the loop goes on to
	 * sleep.
	 */
	public void run() {
		boolean sequentialTask = false;
		pdrLoaderTask task;
		String filename;
		List<pdrLoaderTask> tasks;
		Connection connection = null;
		boolean sequentialLockOk;
		boolean removeTaskFromQueue;
		boolean checkForPriority;
		LockManager lockManager = LockManager.getInstance();
		int lineNumber;
		boolean foundWorkOnPasses = true;
		boolean priorityScan = false;
		boolean connectionOk = true;
		boolean paused;
		boolean lockTableOk;
		int incr;

		while (itsIsRunning) {
			// The normal sleep is itsDelay; a failed connection switches this iteration to
			// itsFailWaitInterval.
			incr = itsDelay;
			try {
				incr = itsDelay;
				foundWorkOnPasses = true;
				priorityScan = true;
				connectionOk = true;
				while (itsTasks.hasTasks() && foundWorkOnPasses && priorityScan && connectionOk && itsIsRunning) {
					foundWorkOnPasses = false;
					priorityScan = false;
					// getTasks returns a fresh ordered copy, so accept can add to the queue while
					// this pass walks the snapshot.
					tasks = itsTasks.getTasks();
					int idx = 0;
					while (idx < tasks.size() && connectionOk && itsIsRunning) {
						task = tasks.get(idx);

						filename = task.getFilename();
						sequentialTask = false;
						sequentialLockOk = false;
						lockTableOk = false;
						paused = false;
						removeTaskFromQueue = false;

						// Only processors that opt in are checked against the report type's pause
						// flag; paused tasks stay queued untouched.
						if (task.getProcessor() != null && task.getProcessor().checkForPauseStatus()) {
							paused = pdrConfigManager.getInstance().getReportTypeLoadingPaused(task.getReportType());
						}

						if (task.getIsComplete()) {
							removeTaskFromQueue = true;

							Util_Logger.debug(logger, "Detected file " + filename
									+ " has already been processed, removing from queue in loader thread " + itsId);
						} else if (paused) {
							Util_Logger.debug(logger, "Detected file " + filename
									+ " is in pause mode, holding processing in thread " + itsId);
						} else {
							// priorityScan starts each pass false, flips to true at the first task
							// reached that is not priority-bumped, and then stays true. If every
							// task reached is bumped it stays false and the pass loop ends; for
							// example a queue of bumped A and bumped B gives one pass and then a
							// sleep.
							checkForPriority = priorityScan == false && task.getIsPriorityBumped();
							priorityScan = !checkForPriority;
							// Claims the task's lock entity in the shared LockManager; a false
							// result means the entity is already held, and the task is skipped
							// this pass.
							lockTableOk = lockManager.addTask(task.getLockEntity(), task);
							if (lockTableOk) {
								lockTableOk = true;
								sequentialLockOk = false;
								sequentialTask = false;
								// Sequential tasks also need a lock on their report type, so only
								// one file of that type runs at a time among the lock's users;
								// without that lock the task is skipped.
								if (task.getSequentialProcess()) {
									sequentialTask = true;
									if (lockManager.addTask(task.getReportType()))
										sequentialLockOk = true;

									lockTableOk = sequentialLockOk;
								}
								// A pass counts as productive when a lock was obtained, even if
								// the file itself is still locked on disk.
								foundWorkOnPasses = lockTableOk;

								// Files that are still locked on disk are skipped, and the task
								// stays queued for a later pass.
								boolean dataFileNotLocked = FileUtilities.checkFileIsNotLocked(task.getFilename());
								if (lockTableOk && dataFileNotLocked && !task.getIsComplete()) {
									connection = null;
									try {
										// get a database connection
										connection = DbManager.getDbConnection();
										connectionOk = true;
									} catch (Exception exc) {
										// A false connectionOk ends this pass and the pass loop,
										// and the longer fail wait applies.
										connectionOk = false;
										incr = itsFailWaitInterval;
										Util_Logger.error(logger, "Detected error getting database connection in loader thread "
												+ itsId + ": " + exc.getMessage(), exc);
									}

									// if we are successfully connected
									if (connectionOk) {
										// Load Data
										try {
											itsTask = task;
											String lineInfo = "";
											if (task.getStartLineNumber() > 0)
												lineInfo = " from line number " + task.getStartLineNumber();
											Util_Logger.info(logger, "Start process on " + itsTask.getFilename() + lineInfo
													+ " in thread ID " + itsId);
											lineNumber = processFile(connection, task);

											// Commits the work that processFile left on this
											// connection.
											connection.commit();

											if (itsTask.getIsPriorityBumping()) {
												synchronized (itsTask) {
													itsTask.setIsPriorityBumped(true);
													itsTask.setStartLineNumber(lineNumber);
												}
											} else {
												synchronized (itsTask) {
													itsTask.setIsComplete(true);
													removeTaskFromQueue = true;
												}

												String processStatsInfo = (lineNumber > 0) ? " ["
														+ lineNumber + " lines, " + itsProcessTime + " ms]" : "";
												Util_Logger.info(logger, "End process on " + itsTask.getFilename() + processStatsInfo
														+ " in thread ID " + itsId);
												itsTotalFilesProcessed++;
												itsLastProcessTime = new Date();

												// The success event is sent only when lines were
												// processed; a line count of 0 sends none.
												if ((lineNumber > 0) && (itsFileEventHandler != null)) {
													try {
														itsFileEventHandler.fileProcessSuccess(itsTask.getPdrReportId(), 
																itsTask.getFilename(), itsTask.getReportType(), 
																itsNoDatabaseRowsLoaded);
													} catch (Exception e) {
														Util_Logger.errorNoRaise(logger, "Error processing file success event in handler in thread ID "
																+ itsId + ": " + e.getMessage(), e);
													}
												}
											}
										} catch (Exception exc) {
											// Reached when the audit write inside processFile or
											// the commit failed; the task is not removed, so a
											// later pass retries it.
											Util_Logger.errorNoRaise(logger, "Detected error processing file in loader thread "
													+ itsId + ": " + exc.getMessage(), exc);

											try {
												connection.rollback();
											} catch (Exception e2) {
											}
										} finally {
											// free it
											DbManager.freeDbConnection(connection);
										}
									}
								}

								// Locks are released in reverse order, and the report-type lock
								// only if this thread took it.
								if (sequentialTask && sequentialLockOk)
									lockManager.deleteTask(task.getReportType());

								lockManager.deleteTask(task.getLockEntity());
							}
						}

						// After a removal the snapshot is refreshed and scanning restarts from
						// index 0, so the highest-priority task left is tried next.
						if (removeTaskFromQueue) {
							synchronized (itsTasks) {
								itsTasks.removeTask(task);
							}

							idx = 0;
							itsTask = null;
							tasks = itsTasks.getTasks();
						} else
							idx++;
					}
				}

				if (itsTasks.hasTasks() && foundWorkOnPasses) {
					Util_Logger.debug(logger, "All tasks in loader thread " + itsId + " are allocated to other threads");
				}
			} catch (Exception e) {
				Util_Logger.errorNoRaise(logger, "Detected exception in loader thread " + itsId + ": " + e.getMessage(), e);
			}

			try {
				updateProcessStats();

				// Sleeps in 100 ms steps until incr elapses or accept sets itsWakeUp; for example
				// an incr of 1000 gives at most 10 steps. The flag is cleared first, so only an
				// accept during the wait ends it early, and an interrupt also ends the wait before
				// itsIsRunning is checked again.
				int counter = 0;
				itsWakeUp = false;
				Util_Logger.debug(logger, "Sleeping for " + incr + "ms in loader thread " + itsId);
				while (!itsWakeUp && counter < incr) {
					Thread.sleep(100);
					counter += 100;
				}
			} catch (InterruptedException e) {
			}
		}

		Util_Logger.info(logger, "Load thread " + itsConfig.Id + " stopped");
		// Cleared only after the loop exits, so getIsReady turns false once stop has taken effect.
		itsIsReady = false;
	}

	/**
	 * Called only from run, so it records the worker thread's CPU time for getStatusReport; when
	 * the JVM does not support thread CPU time the monitor is built with 0.
	 */
	private void updateProcessStats() {
		long cpuTime = 0;
		ThreadMXBean tmxb = ManagementFactory.getThreadMXBean();
		if (tmxb.isCurrentThreadCpuTimeSupported())
			cpuTime = tmxb.getCurrentThreadCpuTime();

		itsCpuProcessStats = new threadMonitorCPU(cpuTime);
	}

	/**
	 * Builds the monitoring entry, adding the CPU line only when the recorded CPU time is
	 * positive.
	 */
	public threadMonitorStatusItem getStatusReport() {
		threadMonitorStatusItem sItm = new threadMonitorStatusItem(itsConfig.Name);
		sItm.addItem("Description", itsConfig.Description);

		sItm.addItem("Files processed", itsTotalFilesProcessed);
		if (itsLastProcessTime != null)
			sItm.addItem("Last Active", Util.dateToStr(itsLastProcessTime, "dd/MM/yyyy HH:mm:ss"));

		// The high-priority count covers both the data and other lists, while trickle tasks count
		// as low priority.
		sItm.addItem("Transactional work queue items", itsTasks.getNoHighPriorityTasks());
		sItm.addItem("Archive backfill work queue items", itsTasks.getNoLowPriorityTasks());

		if (itsCpuProcessStats != null)
			synchronized (itsCpuProcessStats) {
				if (itsCpuProcessStats.getCPUTime() > 0)
					sItm.addItem("CPU time",
							Long.toString(itsCpuProcessStats.getCPUTime()) + " " + itsCpuProcessStats.getCPUTimeValue());
			}

		return sItm;
	}
}
