/*
 * Holds one configured monitoring source: where an application instance is reached, which system
 * it belongs to, and its activity settings. getBaseURL builds its address.
 */
package au.com.dranedex.Pdr.Monitor.Config;

import au.com.dorrodor.Common.JSON.JsonExclude;
import au.com.dorrodor.Common.Java.Util;

import java.util.Date;

public class pdrMonitorSource  {
	public Integer pdr_monitor_id;
	public String Hostname;
	public String System_Id;
	public String Instance_Id;
	public String App_Name;
	public String App_Version;
	public String App_Label;
	public int Port;
	@JsonExclude
	public String API_Key;
	public int IsActive;
	public Date LastActive;
	public int InactivityTimeoutSecs;
	public int IsHttps;
	public int IsAutoActive;
    public Boolean IsRunning;
	
	public String getBaseURL() {
		StringBuilder b = new StringBuilder();
		b.append((Util.intToBoolean(IsHttps) ? "https" : "http")).append("://");
		b.append(this.Hostname).append(":").append(this.Port);
		return b.toString();
	}
}
