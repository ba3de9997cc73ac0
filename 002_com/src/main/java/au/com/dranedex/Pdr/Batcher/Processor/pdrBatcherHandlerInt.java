package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Threading.threadMonitorCheckInt;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;

import java.util.AbstractMap;
import java.util.List;

/**
 * A numbered batcher thread: it moves files from its source data source to its target data
 * sources, one cycle at a time, in its scheduling mode (POLL, CRON or API).
 */
public interface pdrBatcherHandlerInt extends Runnable, threadMonitorCheckInt {

	/**
	 * The key under which the handler manager stores the handler, and the number in its
	 * THREAD_[id] lock and job names.
	 */
	public int getId();

	public pdrBatcherHandlerConfig getConfig();

	public String getSchedulingMode();

	/**
	 * The wait after a failed cycle, in milliseconds.
	 */
	public int getFailWaitInterval();

	/**
	 * Runs one complete processing cycle.
	 */
	public void executeCycle() throws Exception;

	/**
	 * Settings reported beside the declared fields of the configuration class, or null.
	 */
	public List<AbstractMap.SimpleEntry<String, String>> reportSupplementalConfiguration();

	@Override
	public threadMonitorStatusItem getStatusReport();

	/**
	 * Asks a polling thread to end after its current cycle.
	 */
	public void stop();
}
