package au.com.dranedex.Pdr.Monitor.Config;

/**
 * A data model table and the date column whose latest value is reported (table PDR_MONITOR_LATEST_DATA_CNF).
 */
public class pdrMonitorLatestDataConfig
{
	public String DataModelTable;
	/**
	 * The name of a column of DataModelTable, not a value.
	 */
	public String ColumnName;
}
