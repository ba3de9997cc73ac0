/*
 * Describes one monitored system: its id, an int active flag and its role grants, which start as
 * an empty list.
 */
package au.com.dranedex.Pdr.Monitor.Config;

import java.util.ArrayList;
import java.util.List;

public class pdrMonitorSystem {

    public String System_Id;
    public int Is_Active;
    public List<pdrMonitorSystemGrants> Grants = new ArrayList<pdrMonitorSystemGrants>();

}
