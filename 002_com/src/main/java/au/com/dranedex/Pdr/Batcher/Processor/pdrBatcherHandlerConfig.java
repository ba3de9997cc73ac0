package au.com.dranedex.Pdr.Batcher.Processor;

/**
 * Settings of one batcher thread, read from the batcher_thread_[id]_* keys of pdrBatcher.properties
 * (documented there). Every declared field is reported by /api/app/threads/{id}/configuration.
 */
public class pdrBatcherHandlerConfig {
	/**
	 * Set from the id in batcher_threads that built this configuration.
	 */
	public int ThreadId;
	public String Name;
	public String Description;
	/** POLL, CRON or API */
	public String SchedulingMode;
	/** Seconds between two cycles of a POLL thread */
	public int PollingInterval;
	/** Seconds to wait after a failed cycle */
	public int FailWaitInterval;
	/**
	 * Used only in CRON mode, where loadThreadConfig rejects a blank value.
	 */
	public String CronSchedule;
	public String SourceDataSource;
	public String SourceDir;
	/** Comma separated */
	public String TargetDataSources;
	public String TargetDir;
	/** Directory on a hub data source that acknowledgements are written to */
	public String AckDir;
	public String IncludeFileMask;
	public String ExcludeFileMask;
	public String FileMaskMode;
	public String ProcessOrder;
	public String OutputFilenameMask;
	/**
	 * Defaults to java.io.tmpdir; loadThreadConfig creates the directory if it is missing.
	 */
	public String TempDir;
	/** Sent source files are moved here; when blank they are deleted */
	public String ArchiveDir;
	/** Source files that fail are moved here; when blank they stay in place */
	public String ErrorDir;
	/** 0 for no limit */
	public int MaxFilesPerCycle;
}
