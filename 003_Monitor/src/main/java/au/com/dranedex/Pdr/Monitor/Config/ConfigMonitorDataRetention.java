/*
 * Holds the log and performance retention days, mapped to a Data element, with no defaults.
 */
package au.com.dranedex.Pdr.Monitor.Config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Data")
public class ConfigMonitorDataRetention
{
	public Integer RetentionLogDays;
	public Integer RetentionPerfDays;
}
