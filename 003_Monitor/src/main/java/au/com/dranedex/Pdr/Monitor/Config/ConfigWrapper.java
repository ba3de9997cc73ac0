/*
 * Adds a Monitor section to the application configuration, set to a new instance at construction.
 */
package au.com.dranedex.Pdr.Monitor.Config;

import au.com.dorrodor.Common.Application.AppConfiguration;

public class ConfigWrapper extends AppConfiguration
{
	public ConfigWrapper()
	{
		Monitor = new ConfigMonitor ();
	}
	
	public ConfigMonitor Monitor;
}
