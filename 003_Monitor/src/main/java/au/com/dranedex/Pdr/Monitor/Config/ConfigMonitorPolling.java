/*
 * Holds the polling intervals in seconds, mapped to a Polling element, with defaults filled in
 * after deserialization.
 */
package au.com.dranedex.Pdr.Monitor.Config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.ObjectStreamException;

@XStreamAlias("Polling")
public class ConfigMonitorPolling
{
	public Integer StandardModeSecs;
	public Integer CatchupModeSecs;
	public Integer FailWaitSecs;
	public Integer CollectorCheckSecs;
	
	protected Object readResolve() throws ObjectStreamException
	{
		if (StandardModeSecs==null)
			StandardModeSecs = 5;
		
		// Must run after the StandardModeSecs default, so when both are absent each becomes 5.
		if (CatchupModeSecs==null)
			CatchupModeSecs = StandardModeSecs;
		
		if (FailWaitSecs==null)
			FailWaitSecs = 120;
		
		if (CollectorCheckSecs==null)
			CollectorCheckSecs = 60;
		
		return this;
	}
}
