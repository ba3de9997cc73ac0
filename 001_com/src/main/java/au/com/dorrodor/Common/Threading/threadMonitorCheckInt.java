package au.com.dorrodor.Common.Threading;

import java.util.Date;

/**
 * A check the thread monitor runs on each pass: a check whose timestamp is older than its business
 * cycle has timed out, and a fatal one is told to reset its thread
 */
public interface threadMonitorCheckInt
{
    /**
     * Returns the status report of the check, added to the application status report
     * @return status report
     */
    public threadMonitorStatusItem getStatusReport();

    /**
     * Returns if the check is to be made at all
     * @return true if the check is made
     */
    public boolean getCheckIsAvailable();

    /**
     * Returns the longest time in seconds that may pass between two activities
     * @return business cycle in seconds
     */
    public int getCheckBusinessCycleSeconds();

    /**
     * Returns the time of the last activity
     * @return time of the last activity
     */
    public Date getCheckTimestamp();

    /**
     * Returns if a timeout is an error that resets the thread, or only a warning
     * @return true if a timeout is fatal
     */
    public boolean getCheckIsFatal();

    /**
     * Returns the description of the check used in log messages
     * @return description
     */
    public String getCheckDescription();

    /**
     * Called when a fatal timeout has been detected
     */
    public void resetThread();
}
