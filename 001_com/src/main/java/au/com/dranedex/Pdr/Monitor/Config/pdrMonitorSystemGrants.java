/*
 * Links a system to a role with int view and configure flags, which canView and canConfigure turn
 * into booleans via Util.intToBoolean.
 */
package au.com.dranedex.Pdr.Monitor.Config;

import au.com.dorrodor.Common.Java.Util;

public class pdrMonitorSystemGrants {

    public String System_Id;
    public String Role_Id;
    public int Can_View;
    public int Can_Configure;
    
    public boolean canView() {
        return Util.intToBoolean(Can_View);
    }
    
    public boolean canConfigure() {
        return Util.intToBoolean(Can_Configure);
    }
}
