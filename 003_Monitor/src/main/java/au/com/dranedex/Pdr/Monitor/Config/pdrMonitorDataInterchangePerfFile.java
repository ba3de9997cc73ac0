package au.com.dranedex.Pdr.Monitor.Config;

import java.util.Date;

/**
 * Links a file ID to the monitor source that last processed it (table PDR_MONITOR_PERFORMANCE_FILES).
 */
public class pdrMonitorDataInterchangePerfFile
{
	public Integer pdr_monitor_id;
	public String FileId;
	public Date LastProcessed;
	/**
	 * Unlike pdr_monitor_id this is an int, so when unset it holds 0 and never null.
	 */
	public int EndToEndSLA;
}
