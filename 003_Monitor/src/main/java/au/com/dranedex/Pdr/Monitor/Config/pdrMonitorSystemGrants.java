/*
 * Holds one role's view and configure flags for a system, stored as ints and read as booleans.
 */
package au.com.dranedex.Pdr.Monitor.Config;

import au.com.dranedex.Util.Util;

public class pdrMonitorSystemGrants
{
	public String System_Id;
	public String Role_Id;
	public int Can_View;
	public int Can_Configure;
	
	public boolean canView()
	{
		return Util.intToBoolean(this.Can_View);
	}
	public boolean canConfigure()
	{
		return Util.intToBoolean(this.Can_Configure);
	}
}
