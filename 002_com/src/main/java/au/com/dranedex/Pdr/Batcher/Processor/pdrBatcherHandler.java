/*
 * Runs one batcher thread. run repeats executeCycle, which connects to the source, lists files
 * through the mask filter built in the constructor, connects the targets only when there is work,
 * and passes each file to processFile until one returns false or stop is called. processFile holds
 * a LockManager task and a source file lock around the fetch, hub receive, optional translation,
 * put to every target and the archive or delete. It records a performance record on success and
 * deletes its temp files either way. The counters and last error are volatile fields that
 * getStatusReport and the monitor check methods read.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilter;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileComparatorManager;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileMaskSpecification;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;
import au.com.dranedex.Pdr.Batcher.Processor.aseXML.aseXMLHubProcessor;
import au.com.dranedex.Pdr.Batcher.Translation.pdrFileTranslationUtil;
import au.com.dranedex.Pdr.Common.Monitor.pdrMonitorManager;
import au.com.dranedex.Pdr.Common.Monitor.pdrPerformanceJobSizeUnits;
import au.com.dranedex.Pdr.Common.Monitor.pdrPerformanceRec;
import au.com.dranedex.Pdr.Loader.Processor.pdrLoaderFileBase;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A batcher thread. Each cycle lists the source directory of the source data source, picks the
 * files that match the thread's masks in its process order, and for each file: claims it, fetches
 * it to the temp directory, translates it if the thread has a translation, puts it to every target
 * data source, then archives or deletes the source. A file that fails is moved to the error
 * directory. A hub data source (batcher_[ds]_hub=true) on either side goes through the aseXML
 * processing of aseXMLHubProcessor.
 */
public class pdrBatcherHandler implements pdrBatcherHandlerInt
{
	private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandler.class);

	public static final String JOB_TYPE = "TRANSFER";

	private pdrBatcherHandlerConfig itsConfig;
	private FileMaskSpecification itsFileMask = new FileMaskSpecification();
	private fsConnectionFileFilter itsFilter;
	/**
	 * Cleared by stop. run checks it between cycles and executeCycle checks it between files, so a
	 * stop lets the file in hand finish.
	 */
	private volatile boolean itsIsRunning = true;

	private volatile Date itsLastCycleDate;
	private volatile String itsLastError;
	private volatile long itsCycles;
	private volatile long itsFilesProcessed;
	private volatile long itsFilesFailed;

	public pdrBatcherHandler(pdrBatcherHandlerConfig theConfig) throws Exception
	{
		itsConfig = theConfig;
		itsFileMask.setIncludeFileMask(theConfig.IncludeFileMask);
		itsFileMask.setExcludeFileMask(theConfig.ExcludeFileMask);
		itsFileMask.setFileMaskMode(Util.isBlank(theConfig.FileMaskMode, FileMaskSpecification.FILE_MASK_MODE_EXCLUSIVE));
		// fails now on an unknown order
		fsFileComparatorManager.getInstance().getComparator(theConfig.ProcessOrder);

		// Passes only non-directory entries whose names meet the include and exclude masks. The
		// same filter serves the server listing and selectFiles.
		itsFilter = new fsConnectionFileFilter()
		{
			@Override
			public boolean accept(fsFileInfo theFile)
			{
				return !theFile.isDirectory() && itsFileMask.checkFileMask(theFile.getFilename());
			}
		};
		// Both masks are set on the filter that executeCycle hands to listFiles.
		itsFilter.setServerDirectoryListingFileMask(itsFileMask.getDirectoryListFileMask());
		itsFilter.setOutputFilenameMask(theConfig.OutputFilenameMask);
	}

	@Override
	public int getId()
	{
		return itsConfig.ThreadId;
	}

	@Override
	public pdrBatcherHandlerConfig getConfig()
	{
		return itsConfig;
	}

	@Override
	public String getSchedulingMode()
	{
		return itsConfig.SchedulingMode;
	}

	@Override
	public int getFailWaitInterval()
	{
		// Configured in seconds and returned in milliseconds, so 30 gives 30000 for Thread.sleep.
		return itsConfig.FailWaitInterval * 1000;
	}

	/**
	 * The loop of a POLL thread: a cycle, then the polling interval, or the fail wait interval
	 * after a failed cycle.
	 */
	@Override
	public void run()
	{
		while (itsIsRunning)
		{
			// Reset on each pass, so a failure lengthens only the wait that follows it. A
			// PollingInterval of 60 sleeps 60000 ms after a good cycle.
			int wait = itsConfig.PollingInterval * 1000;
			try
			{
				executeCycle();
			}
			catch (Exception e)
			{
				Util_Logger.errorNoRaise(logger, "Error in batcher thread " + getId() + " cycle: " + e.getMessage(), e);
				wait = getFailWaitInterval();
			}
			try
			{
				// Skips the sleep when stop came during the cycle. An interrupt ends the wait
				// early, and the loop then exits only if the flag was cleared.
				if (itsIsRunning)
					Thread.sleep(wait);
			}
			catch (InterruptedException e)
			{
				// woken up to stop
			}
		}
		Util_Logger.info(logger, "Batcher thread " + getId() + " stopped");
	}

	@Override
	public void stop()
	{
		// Only clears the flag, so a sleeping run sees it when its wait ends or it is interrupted.
		itsIsRunning = false;
	}

	/**
	 * The matching files of a listing in process order, at most MaxFilesPerCycle of them.
	 */
	public List<fsFileInfo> selectFiles(Collection<fsFileInfo> theFiles) throws Exception
	{
		// Applies the filter again to whatever the listing returned, so the result holds only
		// accepted files.
		List<fsFileInfo> files = new ArrayList<fsFileInfo>();
		for (fsFileInfo file : theFiles)
			if (itsFilter.accept(file))
				files.add(file);
		files.sort(fsFileComparatorManager.getInstance().getComparator(itsConfig.ProcessOrder));
		// A MaxFilesPerCycle of zero or less means no limit. With 10 files and a limit of 4, the
		// first four in process order are kept and the rest wait for a later cycle.
		if (itsConfig.MaxFilesPerCycle > 0 && files.size() > itsConfig.MaxFilesPerCycle)
			files = new ArrayList<fsFileInfo>(files.subList(0, itsConfig.MaxFilesPerCycle));
		return files;
	}

	private static fsConnectionFactoryInt getFactory(String theDataSource) throws Exception
	{
		FilesystemManager fsm = FilesystemManager.getInstance();
		// An unknown name throws instead of returning null, which fails the cycle; this includes
		// lookups made in the finally block.
		if (fsm.getDataSource(theDataSource) == null)
			throw new Exception("Unknown data source [" + theDataSource + "]");
		return fsm.getDataSourceFactory(fsm.getDataSource(theDataSource).getProtocol());
	}

	@Override
	public void executeCycle() throws Exception
	{
		// Counted and stamped before connecting, so a failing cycle still shows in the status and
		// the check timestamp.
		itsCycles++;
		itsLastCycleDate = new Date();
		// LinkedHashMap keeps the configured target order for putting files and freeing
		// connections.
		Map<String, fsConnectionInt> targets = new LinkedHashMap<String, fsConnectionInt>();
		fsConnectionInt source = null;
		try
		{
			source = getFactory(itsConfig.SourceDataSource).getConnection(itsConfig.SourceDataSource);
			List<fsFileInfo> files = selectFiles(source.listFiles(itsConfig.SourceDir, itsFilter, null).values());
			if (!files.isEmpty())
			{
				Util_Logger.debug(logger, "Batcher thread " + getId() + " found " + files.size() + " files");
				// the targets are connected only when there is something to send
				for (String target : Util.getList(itsConfig.TargetDataSources, ','))
					targets.put(target.trim(), getFactory(target.trim()).getConnection(target.trim()));
				// Counts are taken once per cycle, before any file moves.
				aseXMLHubProcessor.refreshWatermarks(itsConfig, targets);
			}
			for (fsFileInfo file : files)
			{
				// A false from processFile means a hub's flow control holds back further files, so
				// the rest stay in the source until the next cycle.
				if (!itsIsRunning || !processFile(file, source, targets))
					break;
			}
			// Also clears any file error that processFile set during this cycle, because
			// processFile catches those errors itself.
			itsLastError = null;
		}
		catch (Exception e)
		{
			itsLastError = e.getMessage();
			// Rethrown so that run logs it and waits the fail interval.
			throw e;
		}
		finally
		{
			// Frees the connections on every path by looking up each factory again by name. The
			// target map is empty when no files were found.
			if (source != null)
				getFactory(itsConfig.SourceDataSource).freeConnection(source);
			for (Map.Entry<String, fsConnectionInt> target : targets.entrySet())
				getFactory(target.getKey()).freeConnection(target.getValue());
		}
	}

	/**
	 * Moves one file. Returns false when the cycle is to end here because a hub's flow control holds
	 * back further files.
	 */
	private boolean processFile(fsFileInfo theFile, fsConnectionInt theSource, Map<String, fsConnectionInt> theTargets)
	{
		// Joining the data source and the path lets threads that share a source skip each other's
		// files.
		String lockName = itsConfig.SourceDataSource + ":" + theFile.getPath();
		// addTask fails when the name is already held. That file is skipped and the cycle goes on.
		LockManager lm = LockManager.getInstance();
		// another thread has this file
		if (!lm.addTask(lockName))
			return true;

		Date startDate = new Date();
		// Collects every local file and directory made for this file, so that finally can delete
		// them.
		List<File> tempFiles = new ArrayList<File>();
		try
		{
			// When canProcessLockCheck is false after locking, the file is skipped and the cycle
			// continues; finally releases the lock.
			theSource.lockFile(theFile);
			if (!theFile.canProcessLockCheck())
			{
				Util_Logger.debug(logger, "Skipping locked file " + theFile.getPath());
				return true;
			}
			// Checked before fetching, so the file stays in the source for a later cycle, and
			// returning false ends this cycle.
			if (!aseXMLHubProcessor.canTransfer(itsConfig, theTargets.keySet()))
				return false;

			fsFileInfo local = theSource.getFile(theFile, itsConfig.TempDir);
			tempFiles.add(new File(local.getPath()));
			// Carries the source file's metadata to the local copy, where receive records the hub
			// message's sender, receiver and message ID.
			local.setTransactionMetaData(theFile.getTransactionMetaData());

			// For a non-hub source this is just the local file. For a positive hub ack it is
			// empty, so nothing is translated or sent, but the source is still archived or
			// deleted.
			List<fsFileInfo> outputs = aseXMLHubProcessor.receive(itsConfig, theSource, local, tempFiles);
			// Each output may translate into several files, all of which are added to tempFiles
			// and sent instead of the originals.
			if (itsConfig instanceof pdrBatcherHandlerConfigTranslator && !outputs.isEmpty())
			{
				List<fsFileInfo> translated = new ArrayList<fsFileInfo>();
				for (fsFileInfo output : outputs)
					translated.addAll(pdrFileTranslationUtil.transformSourceFile(output, (pdrBatcherHandlerConfigTranslator) itsConfig,
							itsConfig.TempDir, getId()));
				for (fsFileInfo output : translated)
					tempFiles.add(new File(output.getPath()));
				outputs = translated;
			}

			// Every output goes to every target in turn. A failed put jumps to the error handling
			// with the earlier puts already done.
			for (Map.Entry<String, fsConnectionInt> target : theTargets.entrySet())
			{
				for (fsFileInfo output : outputs)
				{
					target.getValue().putFile(output, itsConfig.TargetDir, false, null);
					// Reported in kilobytes, so a 2048-byte file counts as 2.0.
					FilesystemManager.getInstance().updateSendActivity(target.getKey(), 1, output.getSize() / 1024D);
				}
			}

			theFile.releaseLock();
			if (Util.isBlank(itsConfig.ArchiveDir))
				theSource.deleteFile(theFile);
			else
				theSource.renameFile(itsConfig.SourceDir, theFile.getFilename(), itsConfig.ArchiveDir, theFile.getFilename());
			// A null size counts as zero bytes.
			long size = theFile.getSize() == null ? 0 : theFile.getSize();
			FilesystemManager.getInstance().updateReceiveActivity(itsConfig.SourceDataSource, 1, size / 1024D);
			Util_Logger.info(logger, "Batcher thread " + getId() + " moved " + theFile.getFilename() + " from ["
					+ itsConfig.SourceDataSource + "] to [" + itsConfig.TargetDataSources + "]");

			// reported under the name the receiver sees, so that the monitor can join the records
			fsFileInfo sent = outputs.size() == 1 ? outputs.get(0) : theFile;
			pdrPerformanceRec rec = new pdrPerformanceRec();
			rec.setDataSource(itsConfig.SourceDataSource);
			rec.setFilename(sent.getName());
			rec.setFileExtension(sent.getExtension());
			rec.setTransactionMetaData(theFile.getTransactionMetaData());
			// the kind of file, from its name as the loader names a report type, and the thread, for the monitor
			if (rec.getFileId() == null)
				rec.setFileId(pdrLoaderFileBase.calcReportType(sent.getName()));
			rec.setThreadId(Integer.toString(getId()));
			rec.setContentCreationDate(theFile.getModifiedDate());
			rec.setEventReceivedDate(theFile.getEventReceivedDate());
			rec.setStartDate(startDate);
			rec.setEndDate(new Date());
			rec.setJobType(JOB_TYPE);
			// The job size is the source file's size in bytes, not the size of the sent outputs.
			rec.setJobSize(size);
			rec.setJobSizeUnits(pdrPerformanceJobSizeUnits.BYTES);
			pdrMonitorManager.getInstance().addRecord(rec);
			itsFilesProcessed++;
		}
		catch (Exception e)
		{
			// Any exception thrown after the claim lands here, including a rejected hub message or
			// a negative ack thrown by receive.
			itsFilesFailed++;
			itsLastError = theFile.getFilename() + ": " + e.getMessage();
			Util_Logger.errorNoRaise(logger, "Batcher thread " + getId() + " failed to process " + theFile.getFilename() + ": " + e.getMessage(), e);
			theFile.releaseLock();
			// With no ErrorDir, the file stays in the source directory, where later listings find
			// it again.
			if (!Util.isBlank(itsConfig.ErrorDir))
			{
				try
				{
					// A failed move is logged and not thrown, so finally still cleans up and the
					// cycle continues.
					theSource.renameFile(itsConfig.SourceDir, theFile.getFilename(), itsConfig.ErrorDir, theFile.getFilename());
				}
				catch (Exception ex)
				{
					Util_Logger.errorNoRaise(logger, "Unable to move " + theFile.getFilename() + " to error directory: " + ex.getMessage(), ex);
				}
			}
		}
		finally
		{
			theFile.releaseLock();
			// receive inserts extracted files at index 0, so they are deleted before their unzip
			// directory, which File.delete removes only when it is empty. Results of delete are
			// not checked.
			for (File temp : tempFiles)
				temp.delete();
			// Frees the name so that a file still in the source can be claimed in a later cycle.
			lm.deleteTask(lockName);
		}
		return true;
	}

	/**
	 * The settings of the base configuration class, which /api/app/threads/{id}/configuration does
	 * not list for a configuration subclass.
	 */
	@Override
	public List<AbstractMap.SimpleEntry<String, String>> reportSupplementalConfiguration()
	{
		// A plain base configuration has no extra settings to report, and null is returned instead
		// of an empty list.
		if (itsConfig.getClass() == pdrBatcherHandlerConfig.class)
			return null;
		List<AbstractMap.SimpleEntry<String, String>> result = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
		// Reads only the fields declared on pdrBatcherHandlerConfig. A field that get cannot reach
		// throws IllegalAccessException and is skipped, as are transient fields and null values.
		for (Field field : pdrBatcherHandlerConfig.class.getDeclaredFields())
		{
			try
			{
				Object value = field.get(itsConfig);
				if (!Modifier.isTransient(field.getModifiers()) && value != null)
					result.add(new AbstractMap.SimpleEntry<String, String>(field.getName(), value.toString()));
			}
			catch (IllegalAccessException e)
			{
				// public fields only
			}
		}
		return result;
	}

	@Override
	public threadMonitorStatusItem getStatusReport()
	{
		threadMonitorStatusItem status = new threadMonitorStatusItem("Batcher thread " + getId());
		status.addItem("Name", itsConfig.Name);
		status.addItem("Mode", itsConfig.SchedulingMode);
		status.addItem("Source", itsConfig.SourceDataSource + ":" + itsConfig.SourceDir);
		status.addItem("Targets", itsConfig.TargetDataSources + ":" + itsConfig.TargetDir);
		// Set at the start of each cycle, so this shows when the latest cycle began.
		status.addItem("Last cycle", itsLastCycleDate == null ? "never" : Util.dateToStr(itsLastCycleDate, "dd/MM/yyyy HH:mm:ss"));
		status.addItem("Cycles", itsCycles);
		status.addItem("Files processed", itsFilesProcessed);
		status.addItem("Files failed", itsFilesFailed);
		if (itsLastError != null)
			status.addItem("Last error", itsLastError);
		return status;
	}

	/**
	 * Batcher threads report their status only; a quiet data source is watched by the data source
	 * inactivity settings.
	 */
	@Override
	public boolean getCheckIsAvailable()
	{
		return false;
	}

	@Override
	public int getCheckBusinessCycleSeconds()
	{
		// In seconds, as configured.
		return itsConfig.PollingInterval;
	}

	@Override
	public Date getCheckTimestamp()
	{
		// Before the first cycle the current time is returned, so the timestamp is never null.
		return itsLastCycleDate == null ? new Date() : itsLastCycleDate;
	}

	@Override
	public boolean getCheckIsFatal()
	{
		return false;
	}

	@Override
	public String getCheckDescription()
	{
		return "batcher thread " + getId();
	}

	/**
	 * Does nothing, so the counters, last error and last cycle date keep their values.
	 */
	@Override
	public void resetThread()
	{
	}
}
