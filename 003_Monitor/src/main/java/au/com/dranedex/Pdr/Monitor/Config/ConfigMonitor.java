/*
 * Holds the monitor settings read through XStream, where the class maps to a Monitor element, and
 * fills in defaults after reading so that no section is left null.
 */
package au.com.dranedex.Pdr.Monitor.Config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.ObjectStreamException;

/**
 * Holds all monitor configuration.
 */
@XStreamAlias("Monitor")
public class ConfigMonitor
{
	public ConfigMonitor()
	{
	}
	
	public Integer TimeoutConnectionSecs;
	public Integer TimeoutTransferSecs;
	public String WebProxyAddress;
	public Integer WebProxyPort;
	public ConfigMonitorDataRetention Data = new ConfigMonitorDataRetention (); 
	public Integer LogRecordCacheSize; 
	public ConfigMonitorPolling Polling = new ConfigMonitorPolling ();
	public ConfigMonitorDataInterchange DataInterchange = new ConfigMonitorDataInterchange(); 

	/**
	 * Runs after deserialization; a missing Polling or DataInterchange section is created and then
	 * passed through its own readResolve so that its defaults apply, e.g. Polling then gets
	 * StandardModeSecs 5.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		if (this.Data==null)
			this.Data = new ConfigMonitorDataRetention ();

		if (this.Polling==null)
		{
			this.Polling = new ConfigMonitorPolling ();
			this.Polling.readResolve ();
		}
		
		if (this.DataInterchange==null)
		{
			this.DataInterchange = new ConfigMonitorDataInterchange (); 
			this.DataInterchange.readResolve ();
		}

		if (this.LogRecordCacheSize==null)
			this.LogRecordCacheSize = 100; 

		return this;
	}
}
