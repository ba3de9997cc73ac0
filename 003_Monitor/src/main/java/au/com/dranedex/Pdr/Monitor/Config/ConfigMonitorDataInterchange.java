/*
 * Holds one timeout in minutes, which defaults to 7 when it is absent after deserialization.
 */
package au.com.dranedex.Pdr.Monitor.Config;

import java.io.ObjectStreamException;

public class ConfigMonitorDataInterchange 
{
	public Integer MarketnetTimeoutMins;
	
	protected Object readResolve() throws ObjectStreamException
	{
		if (this.MarketnetTimeoutMins==null)
			this.MarketnetTimeoutMins = 7;
		
		return this;
	}
}
