package au.com.dranedex.Pdr.Monitor.Config;

/**
 * Defines the source application information when validating source details.
 *
 */
public class pdrMonitorSourceCheckApp
{
	/**
	 * Filled from the about endpoint; InstanceId is set from the configuration endpoint.
	 */
	public String Name;
	public String Version;
	public String InstanceId;
}
