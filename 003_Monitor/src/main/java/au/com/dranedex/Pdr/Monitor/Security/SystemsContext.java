package au.com.dranedex.Pdr.Monitor.Security;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSystemGrants;

/**
 * Provides access to some of a System's contextual (known information) for use in a processing context
 */
class SystemsContext extends pdrMonitorSystemGrants {

    /**
     * Set only when a source for this system has the App_Name "pdrBatcher", matched without regard
     * to case.
     */
    public boolean hasBatcher = false;
    public boolean hasLoader = false;

}
