/*
 * Three strings naming an application, its version and its instance id, nested under
 * pdrMonitorSourceCheck.App.
 */
package au.com.dranedex.Pdr.Monitor.Config;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings(value="UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification="Fields are populated via serialisation")
public class pdrMonitorSourceCheckApp {

    public String Name;
    public String Version;
    public String InstanceId;
}
