/*
 * Handles report files on the local filesystem for the loader, registered under the protocol
 * LOCAL. configure must run before the other methods: it sets up the base class and, unless the
 * file_load_directory_watch setting turns it off, starts a directory watcher on the reports
 * directory. waitForEvent then blocks on that watcher. Polling delegates to the base class's
 * local-directory scan, and the file of a finished or failed task is archived, moved to the error
 * directory or deleted.
 */
package au.com.dranedex.Pdr.Loader.IO;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Files.DirectoryWatcher;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitor;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderDataIOFiles extends pdrLoaderDataIOBase
  {
  private static Logger logger = LoggerFactory.getLogger(pdrLoaderDataIOFiles.class);
  private DirectoryWatcher itsPollingDirWatcher;
  private boolean itsEnableDirectoryWatch;

  public pdrLoaderDataIOFiles()
    {
    super("LOCAL");
    }

  @Override
  public void configure(Properties theConfig) throws ApplicationException
    {
    super.configure(theConfig);
    // Any value other than a case-insensitive "true" disables watching, so "yes" or "1" turn it
    // off; a missing setting leaves it on.
    itsEnableDirectoryWatch = Util.getProperty(theConfig, "file_load_directory_watch", "true").equalsIgnoreCase("true");
    if (itsEnableDirectoryWatch)
      {
      itsPollingDirWatcher = new DirectoryWatcher(getReportsDir());
      // The watcher is registered with the thread monitor under the name directory_watch_service.
      threadMonitor.getInstance().addThreadManaged(itsPollingDirWatcher, "directory_watch_service", true);
      }
    }

  @Override
  public boolean enableEventWatch()
    {
    return itsEnableDirectoryWatch;
    }

  @Override
  public void waitForEvent(int theDelay)
    {
    // The watcher exists only when configure ran with watching enabled.
    itsPollingDirWatcher.waitForFile(theDelay);
    }

  @Override
  public void pollForNewReportsDir(String thePollingDir, boolean isTrickle)
    {
    pollForNewReportsLocalDir(thePollingDir, isTrickle, true);
    }

  @Override
  public void archiveReport(pdrLoaderTask theTask) throws ApplicationException
    {
    try
      {
      // A task not marked for archive has its file deleted, as does one whose archive directory is
      // blank. Errors are logged here rather than passed to the caller.
      if (theTask.getSaveToArchive())
        {
        String archiveDir = getArchiveDir(theTask);
        if (Util.isBlank(archiveDir))
          FileUtilities.deleteFile(theTask.getFilename());
        else
          FileUtilities.archiveFile(theTask.getFilename(), archiveDir);
        }
      else
        FileUtilities.deleteFile(theTask.getFilename());
      }
    catch (Exception e)
      {
      Util_Logger.error(logger, "Error moving file " + theTask.getFilename() + " to archive directory: " + e.getMessage(), e);
      }
    }

  @Override
  public void archiveReportToError(pdrLoaderTask theTask) throws ApplicationException
    {
    try
      {
      // A failed move to the error directory is only logged, so the file may stay where it was.
      FileUtilities.archiveFile(theTask.getFilename(), getErrorDir());
      }
    catch (Exception e)
      {
      Util_Logger.error(logger, "Error moving file " + theTask.getFilename() + " to error directory: " + e.getMessage(), e);
      }
    }

  }
