package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz job that runs one cycle of a CRON batcher thread (THREAD_ID in the job data). Like an API
 * request it holds the lock THREAD_[id], so one cycle of a thread runs at a time.
 */
public class pdrBatcherHandlerJob implements Job {

	private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerJob.class);

	public static final String THREAD_ID = "THREAD_ID";

	@Override
	public void execute(JobExecutionContext theContext) throws JobExecutionException {
		// pdrBatcher stores the id as a string; a missing or non-numeric value throws here, before
		// any lock is taken.
		int threadId = Integer.parseInt(theContext.getJobDetail().getJobDataMap().getString(THREAD_ID));
		LockManager lm = LockManager.getInstance();
		String lockName = "THREAD_" + threadId;
		// False means THREAD_[id] is already held, by an earlier run or by an API request. This
		// run is dropped, not queued.
		if (!lm.addTask(lockName)) {
			Util_Logger.info(logger, "Skipping scheduled execution of batcher thread " + threadId + " as previous job is still in progress");
			return;
		}
		try {
			pdrBatcherHandlerManager.getInstance().getHandler(threadId).executeCycle();
		} catch (Exception e) {
			// Failures are logged rather than passed to the scheduler, and the lock is still
			// released in finally.
			Util_Logger.errorNoRaise(logger, "Error in scheduled execution of batcher thread " + threadId + ": " + e.getMessage(), e);
		} finally {
			lm.deleteTask(lockName);
		}
	}
}
