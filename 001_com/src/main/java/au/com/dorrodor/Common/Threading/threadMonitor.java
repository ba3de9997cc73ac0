package au.com.dorrodor.Common.Threading;

import au.com.dorrodor.Common.Application.AppConfiguration;
import au.com.dorrodor.Common.Application.ApplicationExtensionInt;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Application.InstanceLockManager;
import au.com.dorrodor.Common.Certificate.CertificateManager;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.Files.FilesystemMonitor;
import au.com.dorrodor.Common.Files.FilesystemStatus;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebServer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches threads for death which are registered with it
 */
public class threadMonitor implements Runnable
{
    private static Logger logger = LoggerFactory.getLogger(threadMonitor.class);

    private static final int DAILY_REPORT_TIME = 9;

    private List<managedThread> itsThreadsManaged = null;
    private List<threadMonitorCheckInt> itsChecks = null;
    private int itsSleep = 5000;
    private volatile boolean itsIsRunning = true;

    private String itsAppName = null;
    private String itsAppVersion = null;
    private Class itsAppClass = null;
    private int itsStatusReportInterval = 0;
    private boolean itsDoneDailyReport = false;

    /**
     * Creates a new threadMonitor
     */
    private threadMonitor()
    {
        itsThreadsManaged = new ArrayList<managedThread>();
        itsChecks = new ArrayList<threadMonitorCheckInt>();
        itsSleep = 5000;
        itsStatusReportInterval = (60 * 60 * 1000);
        itsDoneDailyReport = false;
    }
    
    // Initialisation on demand holder Singleton support
    private static class SingletonHolder
    {
        /**
         * The holder class is loaded on the first getInstance call, so construction is lazy and
         * JVM class initialisation makes it happen once.
         */
        private static threadMonitor instance = new threadMonitor();
    }
    
    /**
     * Get instance of the class
     * @return instance of the class
     */
    public static threadMonitor getInstance()
    {
        return SingletonHolder.instance;
    }

    /**
     * Sets the application details from the application configuration
     * @param theConfig The application configuration holding the name, version, class and status reporting interval
     */
    @SuppressFBWarnings(value="DM_STRING_CTOR", justification="Avoid holding object references")
    public void setAppDetails(AppConfiguration theConfig)
    {
        itsAppName = new String(theConfig.AppName);
        itsAppVersion = new String(theConfig.AppVersion);
        itsAppClass = theConfig.AppClass;
        // The interval is configured in seconds and held in milliseconds.
        itsStatusReportInterval = theConfig.ThreadStatusReportingInterval * 1000;
    }

    /**
     * Adds a thread to the monitor. The thread will be started and re-started upon its death.
     * Public interface for this method defaults the priority to 5 (norm priority)
     * @param theClass Runnable implementing class
     * @param theName Name of thread
     * @param isDaemon Indicates if thread should be daemon
     */
    public void addThreadManaged(Runnable theClass, String theName, boolean isDaemon)
    {
        // Add thread, and default to NORM priority
        addThreadManaged(theClass, theName, isDaemon, 5);
    }

    /**
     * Adds a thread to the monitor. The thread will be started and re-started upon its death.
     * Public interface for this method has a thread priority
     * @param theClass Runnable implementing class
     * @param theName Name of thread
     * @param isDaemon Indicates if thread should be daemon
     * @param theThreadPriority The priority of the thread 1-10
     */
    public void addThreadManaged(Runnable theClass, String theName, boolean isDaemon, int theThreadPriority)
    {
        managedThread aThread = new managedThread();
        aThread.itsClass = theClass;
        aThread.itsIsDaemon = isDaemon;
        aThread.itsName = theName;
        aThread.itsThreadPriority = theThreadPriority;
        
        // Start the thread
        startManagedThread(aThread);
        
        // Add the thread description to the list
        synchronized (itsThreadsManaged)
        {
            itsThreadsManaged.add(aThread);
        }
    }

    /**
     * Adds a thread that the caller has already started. The monitor watches it and reports its death;
     * the Runnable of a Thread is not available, so it cannot be restarted
     * @param theThread The running thread
     */
    public void addThread(Thread theThread)
    {
        managedThread aThread = new managedThread();
        aThread.itsName = theThread.getName();
        aThread.itsThread = theThread;

        synchronized (itsThreadsManaged)
        {
            itsThreadsManaged.add(aThread);
        }
    }

    /**
     * Starts a thread being managed by the thread monitor
     * @param theThread Thread description
     */
    private void startManagedThread(managedThread theThread)
    {
        // Create the new thread
        Util_Logger.info(logger, (theThread.itsThread==null?"Starting":"Restarting") + " managed thread [" + theThread.itsName + "]");
        // A new Thread is created around the same Runnable, so any state in that Runnable carries
        // over to the restarted thread.
        Thread aThread = new Thread(theThread.itsClass);
        aThread.setDaemon(theThread.itsIsDaemon);
        aThread.setName(theThread.itsName);
        aThread.setPriority(theThread.itsThreadPriority);
        
        // Start the thread
        aThread.start();
        
        // Set the thread in the thread record
        theThread.itsThread = aThread;
    }

    /**
     * Adds a check that the monitor should use to check if the thread is running properly
     * @param theCheck thread monitor check 
     */
    public void addCheck(threadMonitorCheckInt theCheck)
    {
        synchronized (itsChecks)
        {
            itsChecks.add(theCheck);
        }
    }

    /**
     * Returns the location of the jar containing the main application class
     * @return URL The URL of the location of the jar containing the main application class
     */
    public URL getAppLocation()
    {
        return itsAppClass.getProtectionDomain().getCodeSource().getLocation();
    }

    /**
     * Returns a status report as an object that can be converted to XML or JSON
     * @return threadMonitorStatusItem The status report as an object
     */
    public threadMonitorStatusItem getStatus()
    {
        threadMonitorStatusItem aStatus = new threadMonitorStatusItem("Status Report");

        aStatus.addItem("Application", itsAppName + " v" + itsAppVersion);

        // Get the build timestamp
        try
        {
            URL aURL = getAppLocation();
            aStatus.addItem("Installed at", aURL.toString());
            
            URLConnection aConnection = aURL.openConnection();
            aStatus.addItem("Executable timestamp", Util.dateToStr(new Date(aConnection.getLastModified()), "dd/MM/yyyy HH:mm:ss"));
            // The input stream is opened and closed only to release the resource the connection
            // holds.
            aConnection.getInputStream().close(); aConnection = null;
            aURL = null;
        }
        catch (Exception anExcp)
        {
            Util_Logger.warning(logger, "Detected error preparing status report: " + anExcp.getMessage(), anExcp);
        }

        // Get the extensions
        List<ApplicationExtensionInt> aExtensions = ApplicationManager.getInstance().getExtensions();
        if (aExtensions != null && !aExtensions.isEmpty())
        {
            threadMonitorStatusItem aExtStatus = new threadMonitorStatusItem("Extensions");
            for (ApplicationExtensionInt aExt : aExtensions)
                aExtStatus.addItem(aExt.name(), aExt.version());
            aStatus.addItem(aExtStatus);
        }

        // Get the start time
        aStatus.addItem("Start time", Util.dateToStr(ApplicationManager.getInstance().getStartDate(), "dd/MM/yyyy HH:mm:ss"));

        // Get the Java details
        aStatus.addItem("Java", System.getProperty("java.vendor") + " v" + System.getProperty("java.version"));

        // Get the OS
        aStatus.addItem("Operating System", System.getProperty("os.name") + " v" + System.getProperty("os.version") + " " + System.getProperty("os.arch"));

        // Get the memory statistics
        Runtime rt = Runtime.getRuntime();
        // Dividing by 1048576 converts bytes to whole megabytes, rounding down.
        aStatus.addItem("Free memory (Mb)", String.format("%,d", rt.freeMemory()/1048576));
        aStatus.addItem("Total memory (Mb)", String.format("%,d", rt.totalMemory()/1048576));

        // Get the hostname
        try
        {
            aStatus.addItem("Hostname", InetAddress.getLocalHost().getHostName());
        }
        catch (Exception anExcp)
        {
            Util_Logger.warning(logger, "Detected error preparing status report: " + anExcp.getMessage(), anExcp);
        }

        // Get the processID
        try
        {
            aStatus.addItem("Process ID", ManagementFactory.getRuntimeMXBean().getName());
        }
        catch (Exception anExcp)
        {
            Util_Logger.warning(logger, "Detected error preparing status report: " + anExcp.getMessage(), anExcp);
        }

        // Get used space on monitored filesystem(s)
        List<FilesystemStatus> aFsSpace = FilesystemMonitor.getInstance().getStatus();
        if (aFsSpace != null)
        {
            for (FilesystemStatus aStatusRec : aFsSpace)
            {
                String aTitle = String.format("Filesystem [%s] usage", aStatusRec.getDisplayName());
                Double aPct = aStatusRec.getPercentFull() * 100D;
                String aVal = String.format("%.1f %s", aPct, "%");
                aStatus.addItem(aTitle, aVal);
            }
        }
        
        // Get the status report of any check
        Iterator<threadMonitorCheckInt> anIt = itsChecks.iterator();
        // Unlike checkThreads, this iteration does not lock itsChecks.
        while (anIt.hasNext())
        {
            threadMonitorCheckInt aCheck = anIt.next();
            aStatus.addItem(aCheck.getStatusReport());
        }
        
        return aStatus;
    }

    /**
     * Gets the prepend string to the beginning of a status report based on tree depth
     * @param theValue The tree depth 
     * @return String the prepend string based on depth of tree
     */
    private String getStatusReportPrePend(int theValue)
    {
        String aReturn = "";
        for (int ii=0; ii<theValue; ii++)
            aReturn = aReturn + "\t";
        return aReturn;
    }

    /**
     * Determines the column width of the status report
     * @return integer The column width of the status report
     */
    private int getMaxColumnWidth()
    {
        return 35;
    }

    /**
     * Formats a status report into a string
     * @param theList The list of status items to loop over
     * @param theTreeLevel The current depth of the tree
     * @return String representation of the status report
     */
    private String formatStatusReport(List<threadMonitorStatusItem> theList, int theTreeLevel)
    {
        StringBuilder aSB = new StringBuilder();
        String aPrePend = getStatusReportPrePend(theTreeLevel);

        for (threadMonitorStatusItem aItem : theList)
        {
            // Output the name, prepended by the pre-prepend string, and pad the output to getMaxColumnWidth() characters
            aSB.append(aPrePend);
            // The name is left-aligned and padded to 35 characters so the values line up in one
            // column.
            aSB.append(String.format("%1$-"+getMaxColumnWidth()+"s", Util.noNull(aItem.getName()).trim()));

            // Check if there are statusItems or a value
            if (aItem.getStatusList() == null)
            {
                aSB.append(": ");
                aSB.append(Util.noNull(aItem.getValue()).trim());
                aSB.append("\r\n");
            }
            else
            {
                // Output a new line, and recurse to the child level of the list
                aSB.append("\r\n");
                // Items that have a child list recurse one tab deeper instead of printing a value.
                aSB.append(formatStatusReport(aItem.getStatusList(), theTreeLevel + 1));
            }
        }

        return aSB.toString();
    }

    /**
     * Formats a status report into a string
     * @param theStatus The current status of the application as a tree of list of status items
     * @return String representation of the status report
     */
    public String formatStatusReport(threadMonitorStatusItem theStatus)
    {
        String aTitle = "=============================================================================";
        StringBuilder aReturn = new StringBuilder();

        // Header line
        aReturn.append(aTitle);
        aReturn.append("\r\n");

        // Items
        if (!theStatus.getStatusList().isEmpty())
            aReturn.append(formatStatusReport(theStatus.getStatusList(), 1));

        // Footer line
        aReturn.append(aTitle);

        return aReturn.toString();
    }

    /**
     * Check for threads that are dead, and restart them
     */
    public void checkThreads()
    {
        // Get the lock manager
        LockManager aLockMgr = LockManager.getInstance();

        // Set the status report timer to the status interval less 5 minutes so we log status
        // 5 minutes after start
        int aStatusReportTimer = itsStatusReportInterval - (5 * 60 * 1000);
        
        // Check the activity of all the threads
        while (itsIsRunning)
        {
            try
            {
                boolean aLogInfo = true;
                int aThreadCount = 0;

                synchronized (itsThreadsManaged)
                {                    
                    // Loop over the list of threads
                    Iterator<managedThread> anIt = itsThreadsManaged.iterator();
                    while(anIt.hasNext())
                    {
                        managedThread aThread = anIt.next();
                        // A record with no thread yet is started here without counting as a death.
                        if (aThread.itsThread == null)
                        {
                            startManagedThread(aThread);
                        }
                        else if (!aThread.itsThread.isAlive())
                        {
                            // Log an error message
                            Util_Logger.errorNoRaise(logger, "Detected that thread " + aThread.itsThread.getName() + " is dead");
                            // A restart or fatal check suppresses the "running OK" line for this
                            // pass.
                            aLogInfo = false;
        
                            // Clean the thread from any locks
                            aLockMgr.cleanQueue(aThread.itsThread);
            
                            // Restart it, a thread added without its Runnable is dropped
                            if (aThread.itsClass != null) startManagedThread(aThread); else anIt.remove();
                        }
                        else
                        {
                            aThreadCount++;
                        }
                    }
                }
                
                synchronized (itsChecks)
                {
                    // Loop over the list of checks too
                    Iterator<threadMonitorCheckInt> anIt = itsChecks.iterator();
                    while(anIt.hasNext())
                    {
                        threadMonitorCheckInt aCheck = anIt.next();
                        
                        // Only process a check if it has reporting turned on
                        if (aCheck.getCheckIsAvailable())
                        {
                            // Get now less the check's business cycle and if check timestamp of thread is before it, raise error
                            Date aCutoffDate = Util.dateOffset(new Date(), -aCheck.getCheckBusinessCycleSeconds(), Calendar.SECOND);
                            // Example: a 60-second business cycle means a check whose timestamp is
                            // older than now minus 60 seconds has timed out.
                            if (aCheck.getCheckTimestamp().before(aCutoffDate))
                            {
                                if (aCheck.getCheckIsFatal())
                                {
                                    Util_Logger.errorNoRaise(logger, "Detected inactivity timeout on " + aCheck.getCheckDescription() + ", last activity was at " + Util.dateToStr(aCheck.getCheckTimestamp(), "dd-MM-yyyy HH:mm:ss"));
                                    
                                    // Tell the check it has been found
                                    aCheck.resetThread();
                                    aLogInfo = false;
                                }
                                else
                                {
                                    Util_Logger.warning(logger, "Detected inactivity timeout on " + aCheck.getCheckDescription() + ", last activity was at " + Util.dateToStr(aCheck.getCheckTimestamp(), "dd-MM-yyyy HH:mm:ss"));
                                }
                            }
                        }
                    }
                }

                //
                // Check inactivity timeout on filesystem access for all source/target filesystem managers
                //
                FilesystemManager.getInstance().performInactivityCheck();
                
                // Log that this thread is active
                if (aLogInfo)
                    Util_Logger.info(logger, aThreadCount + " threads running OK");
                
                // Make sure we don't get cleaned up via the instance lock
                InstanceLockManager.getInstance().touchLockFile();
                
                // Do we need to do a status report?
                if (aStatusReportTimer > itsStatusReportInterval)
                {
                    // With no application details set, the report is skipped but the timer is
                    // still reset.
                    if (!Util.isBlank(itsAppName))
                    {
                        threadMonitorStatusItem aReport = getStatus();
                        StringBuilder aLog = new StringBuilder();
                        aLog.append("Status Report");
                        aLog.append("\r\n");
                        aLog.append(formatStatusReport(aReport));
                        Util_Logger.info(logger, aLog.toString());
                    }
                    
                    // Reset timer to 0
                    aStatusReportTimer = 0;
                }
                else
                {
                    aStatusReportTimer += itsSleep;
                }
                
                // Check that there is sufficient space on the disk
                FilesystemMonitor.getInstance().doFreeSpaceCheck();

                // If web server is enabled, and it's 9AM, log a report of all the trusted root certificates
                if (WebServer.getInstance().getIsEnabled())
                {
                    int aHour = LocalDateTime.now().getHour();
                    // The flag is cleared only after the report hour, so the certificates are
                    // logged once per day on the first pass during that hour.
                    if (aHour == DAILY_REPORT_TIME)
                    {
                        // Only report once per day
                        if (!itsDoneDailyReport)
                        {
                            // Report on the CertificateManager dumping all the trusted certificates
                            CertificateManager.getInstance().logCertificates("Trusted");                            
                            
                            // Report on the WebServer dumping all the certificates
                            WebServer.getInstance().logCertificates();
                            
                            // We are done it
                            itsDoneDailyReport = true;
                        }
                    }
                    else if (aHour > DAILY_REPORT_TIME)
                    {
                        // We are after 9:00, so reset flag
                        itsDoneDailyReport = false;
                    }
                }
            }
            catch (Exception anExcp)
            {
                // Any failure is logged and the loop carries on, so the monitor thread itself does
                // not die.
                Util_Logger.errorNoRaise(logger, "Error in check threads: " + anExcp.getMessage(), anExcp);
            }

            // Sleep before the next check
            try
            {
                // An interrupt only ends the sleep early; the loop stops only through stop().
                Thread.sleep(itsSleep);
            }
            catch (Exception anExcp)
            {
                // Do nothing
            }
        }
    }
    
    /**
     * Checks the threads in a loop until stopped
     */
    public void run()
    {
        checkThreads();
    }

    /**
     * Stops the thread monitor for processing
     */
    public void stop()
    {
        // itsIsRunning is volatile, so the monitor thread sees this change on its next loop check.
        itsIsRunning = false;
    }
    
    /**
     * Returns if the thread monitor is running on not
     * @return If the thread monitor is running on not
     */
    public boolean getIsRunning()
    {
        return itsIsRunning;
    }

    /**
     * Wake up all of the threads
     */
    public void wakeUpThreads()
    {
        // Wake up all the threads being managed
        Iterator<managedThread> anIt = itsThreadsManaged.iterator();
        while(anIt.hasNext())
        {
            managedThread aThread = anIt.next();
            // Only threads in a timed wait are interrupted. This iteration is not synchronized
            // against addThreadManaged.
            if (aThread.itsThread != null && aThread.itsThread.isAlive() && aThread.itsThread.getState()== Thread.State.TIMED_WAITING)
                aThread.itsThread.interrupt();
        }
    }
}
