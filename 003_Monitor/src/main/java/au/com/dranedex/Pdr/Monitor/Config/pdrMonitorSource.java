/*
 * One row of PDR_MONITOR_SOURCE; when saved, a null pdr_monitor_id makes the configuration manager
 * insert it under a new ID.
 */
package au.com.dranedex.Pdr.Monitor.Config;

import java.util.Date;

public class pdrMonitorSource
{
	public Integer pdr_monitor_id;
	public String Hostname;
	public String System_Id;
	public String Instance_Id;
	public String App_Name;
	public String App_Version;
	public int Port;
	public String API_Key;
	public int IsActive;
	public Date LastActive;
	public int InactivityTimeoutSecs;
}
