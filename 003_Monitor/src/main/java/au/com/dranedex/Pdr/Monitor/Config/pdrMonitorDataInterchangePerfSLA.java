package au.com.dranedex.Pdr.Monitor.Config;

/**
 * The performance configuration of one file ID (table PDR_MONITOR_PERFORMANCE_CONFIG): where the
 * interval end date stands in the file name, the business cycle and the end-to-end SLA.
 */
public class pdrMonitorDataInterchangePerfSLA
{
	public String FileId;
	/**
	 * Index of the "_" separated file name part that holds the interval end date (yyyyMMddHHmm).
	 */
	public int IntervalItemInFilename;
	/**
	 * Minutes, while EndToEndSLA is in seconds: a 15 minute cycle equals 900 seconds.
	 */
	public int BusinessCycleMins;
	/**
	 * End-to-end SLA in seconds.
	 */
	public int EndToEndSLA;
}
