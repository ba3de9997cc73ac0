package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Files.FileMaskSpecification;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to determine which files to purge
 */
class fsPurgeThreadRec implements fsConnectionFileFilterInt
{
    private static Logger logger = LoggerFactory.getLogger(fsPurgeThreadRec.class);

    private String itsId = null;
    private String itsDirectory = null;
    private int itsRententionMins = 0;
    private int itsMaxNoFiles = 0;
    private long itsMaxSizeMB = 0;
    private int itsPurgeFrequencyMins = 0;
    private FileMaskSpecification itsFileMaskSpec = null;
    private Date itsLastRun = null;
    private Date itsLastRunPurgeDate = null;
    private Date itsNextRun = null;
    private String itsDataSource = null;

    /**
     * Create a new purge thread object
     * @param theId The purge rec ID
     * @param theDataSource The data source to use, or blank for the internal protocol
     * @param theDirectory The directory to scan
     * @param theRententionMins The retention period in minutes
     * @param theMaxNoFiles The maximum number of files to leave
     * @param theMaxSizeMB The maximum size of files to enforce
     * @param thePurgeFrequencyMins The number of minutes between consecutive purges
     * @param theFileMaskSpec The file mask the files must match
     */
    public fsPurgeThreadRec(String theId, String theDataSource, String theDirectory, int theRententionMins, int theMaxNoFiles, int theMaxSizeMB, int thePurgeFrequencyMins, FileMaskSpecification theFileMaskSpec)
    {
        itsId = theId;
        itsDataSource = theDataSource;
        itsDirectory = theDirectory;
        itsRententionMins = theRententionMins;
        itsMaxNoFiles = theMaxNoFiles;
        itsMaxSizeMB = theMaxSizeMB;
        itsPurgeFrequencyMins = thePurgeFrequencyMins;
        itsFileMaskSpec = theFileMaskSpec;
    }

    /**
     * Get ID passed to constructor
     * @return ID passed to constructor
     */
    public String getId()
    {
        return itsId;
    }

    /**
     * Implementation of interface. No-op.
     */
    public String getServerDirectoryListingFileMask()
    {
        return null;
    }

    /**
     * Determines if the file is a candidate for purging
     * @param theFile The file to examine
     * @return boolean if the file should be included. Files that should be included are ones that are not directories and the filename matches the file mask
     */
    public boolean accept(fsFileInfo theFile)
    {
        // Directories are never accepted
        boolean aReturn = !theFile.isDirectory();
        
        // Reject file if there are no retention criteria specified
        if (aReturn)
            aReturn = itsRententionMins > 0 || itsMaxNoFiles > 0 || itsMaxSizeMB > 0;
        
        // With no retention, count or size limit set, every file is rejected, so the file mask is
        // only consulted when a purge could actually delete something.
        if (aReturn)
        {
            // Check the file name against the file mask
            aReturn = itsFileMaskSpec.checkFileMask(theFile.getFilename());
        }

        return aReturn;
    }

    /**
     * Implementation of interface. No-op.
     */
    public String getOutputFilenameMask()
    {
        return null;
    }

    /**
     * Implementation of interface. No-op.
     */
    public String getAPIHeaderValues()
    {
        return null;
    }

    /**
     * Implementation of interface. No-op.
     */
    public String getDirListAPIHeaderValues()
    {
        return null;
    }

    /**
     * Implementation of interface. No-op.
     */
    public String getAckAPIHeaderValues()
    {
        return null;
    }

    /**
     * Determines whether a purge should be run. If this is the first execution, a purge should
     * be run. If the current date is past the next run date, a purge should be run
     * @param theCurrDate The date to compare
     * @return boolean indicator whether or not a purge should be run.
     */
    private boolean runAgain(Date theCurrDate)
    {
        // return true if we have never run, or the current date is greater than the next run date
        if (itsNextRun == null)
            return true;
        else
            return theCurrDate.after(itsNextRun);
    }
    
    /**
     * Purges files from the directory according to the criteria provided
     * @throws Exception Thrown on an error
     */
    private void doPurge() throws Exception
    {
        FilesystemManager aManager = FilesystemManager.getInstance();
        fsConnectionInt aFCI = null;

        String aProtocol = null;
        // A blank data source selects the internal protocol; otherwise the protocol comes from the
        // named data source.
        if (Util.isBlank(itsDataSource))
            aProtocol = aManager.getInternalProtocol();
        else
            aProtocol = aManager.getDataSource(itsDataSource).getProtocol();

        fsConnectionFactoryInt aFactory = aManager.getDataSourceFactory(aProtocol);
        try
        {
            // Create a connection to the server
            aFCI = aFactory.getConnection("purge_" + itsId);
    
            // Get the list of files that are candidates for purging
            Map aFileMap = aFCI.listFiles(itsDirectory, this, null);
            
            // Convert list to a sortable list
            List aFileList = new ArrayList(aFileMap.values());
            
            // The list is built from the map's values just above, so it is never null here; an
            // empty directory listing gives an empty list and logs zero files purged.
            if (aFileList != null)
            {
                
                // Sort the array by newest first, so that the limits keep the most recent files
                Collections.sort(aFileList, fsFileComparatorManager.getInstance().getComparator("NEWEST"));
    
                int aNumDeleted = 0;
                long aTotalFileSize = 0;
                // Loop over all files, deleting those that exceed a limit of the data to keep
                for (int ii=0; ii<aFileList.size(); ii++)
                {
                    // Each enabled criterion only ever sets the flag to true, so a file is deleted
                    // if any one limit is exceeded.
                    boolean deleteFile = false;
                    fsFileInfo aFileInfo = (fsFileInfo)aFileList.get(ii);
                    
                    // Check the file date
                    if (itsRententionMins > 0)
                        deleteFile = aFileInfo.getModifiedDate().getTime() < itsLastRunPurgeDate.getTime();
                    
                    // Check the max files
                    if (itsMaxNoFiles > 0)
                    {
                        // Index counts from the newest file, so this deletes every file older
                        // than the itsMaxNoFiles most recent ones.
                        if (ii >= itsMaxNoFiles)
                            deleteFile = true;
                    }
                    
                    // Check the total size
                    if (itsMaxSizeMB > 0)
                    {
                        // Gather size of files so far, and check if it has passed the limit
                        aTotalFileSize += aFileInfo.getSize();
                        // The running total starts from the newest file, so once the limit is
                        // crossed this file and every older one in the list is deleted. Example:
                        // itsMaxSizeMB 10 gives 10485760 bytes. The 1024L factors keep the product
                        // in long arithmetic.
                        if (aTotalFileSize > (itsMaxSizeMB * 1024L * 1024L))
                            deleteFile = true;
                    }
                    
                    // Delete the file
                    LockManager aLockMgr = LockManager.getInstance();
                    if (deleteFile)
                    {
                        String aFilename = aFileInfo.getFilename();
                        // A file already held by another task in the lock manager is skipped for
                        // this run rather than deleted under it.
                        if (aLockMgr.addTask(aFilename))
                        {
                            try
                            {
                                aFCI.deleteFile(aFileInfo);
                                Util_Logger.debug(logger, "Purged file " + aFileInfo.getPath());
                                aNumDeleted++;
                            }
                            catch (Exception anExcp)
                            {
                                // A failed delete is logged and the loop continues with the next
                                // file; the file is not counted in aNumDeleted.
                                Util_Logger.errorNoRaise(logger, "Error purging file [" + aFileInfo.getFilename() + "]: " + anExcp.getMessage(), anExcp);
                            }
                            finally
                            {
                                // The task is released even if the delete fails, so the filename
                                // does not stay locked.
                                aLockMgr.deleteTask(aFilename);
                            }
                        }
                    }
                }
    
                StringBuffer aLogSB = new StringBuffer();
                if (itsRententionMins > 0)
                    aLogSB.append(" with last modified date < " + Util.dateToStr(itsLastRunPurgeDate, "dd-MM-yyyy HH:mm:ss"));
                if (itsMaxNoFiles > 0)
                {
                    if (aLogSB.length() > 0)
                        aLogSB.append(" and");
                    
                    aLogSB.append(" leaving only the " + itsMaxNoFiles + " most recent files");
                }
                if (itsMaxSizeMB > 0)
                {
                    if (aLogSB.length() > 0)
                        aLogSB.append(" and");
                    
                    aLogSB.append(" removing the oldest files to limit total size to a maximum of " + itsMaxSizeMB + "MB");
                }
                
                Util_Logger.info(logger, "Purged " + aNumDeleted + " files from directory " + itsDirectory + aLogSB.toString());
            }
        }
        finally
        {
            // Runs even when listing or sorting throws. aFCI is still null if getConnection itself
            // failed.
            aFactory.freeConnection(aFCI);
        }
    }

    /**
     * Run the purge if required
     * @throws Exception Thrown on an error
     */
    public void runCheck() throws Exception
    {
        // Get the current date, and if it's time to run again, run it
        Date aDate = new Date();
        if (runAgain(aDate))
        {
            // Current date less retention minutes must be the upper limit
            itsLastRunPurgeDate = Util.dateOffset(aDate, -itsRententionMins, Calendar.MINUTE);
            
            // Do the purge
            doPurge();
    
            // Calculate the next date the purge should be run
            itsLastRun = new Date();
            // The next run is measured from when the purge finished, not when it started. If
            // doPurge throws, itsNextRun is left unchanged, so a first run that fails is retried
            // on the next check.
            itsNextRun = Util.dateOffset(itsLastRun, itsPurgeFrequencyMins, Calendar.MINUTE);
        }
    }
}
