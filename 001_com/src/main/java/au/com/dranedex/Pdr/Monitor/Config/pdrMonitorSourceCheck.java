/*
 * Wraps the application identity block under a single App field.
 */
package au.com.dranedex.Pdr.Monitor.Config;

public class pdrMonitorSourceCheck {

    public pdrMonitorSourceCheckApp App;
}
