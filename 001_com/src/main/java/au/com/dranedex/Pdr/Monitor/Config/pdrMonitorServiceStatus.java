package au.com.dranedex.Pdr.Monitor.Config;

/**
 * The running status of the service behind one monitor source, as last seen by its collector.
 */
public class pdrMonitorServiceStatus {

    public String InstanceId;
    /**
     * This is a boxed Integer, so it stays null when unset, while IsRunning defaults to false.
     */
    public Integer PdrMonitorId;
    public String ServiceName;
    public boolean IsRunning;
}
