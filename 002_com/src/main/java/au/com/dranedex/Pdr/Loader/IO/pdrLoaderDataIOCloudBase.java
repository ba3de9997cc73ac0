package au.com.dranedex.Pdr.Loader.IO;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileComparatorInt;
import au.com.dorrodor.Common.FileSystem.fsFileComparatorManager;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cloud polling without change events: finds new files by comparing each poll's listing, by name,
 * with the last one kept for that folder.
 */
public abstract class pdrLoaderDataIOCloudBase extends pdrLoaderDataIOBase
{
  private static Logger logger = LoggerFactory.getLogger (pdrLoaderDataIOCloudBase.class);
  private Map<String, Map<String, fsFileInfo>> itsLastDirListing;

  public pdrLoaderDataIOCloudBase (String theProtocol)
  {
    super (theProtocol);
    itsLastDirListing = new HashMap<String, Map<String, fsFileInfo>> ();
  }

  @Override
  public void configure (Properties theConfig) throws ApplicationException
  {
    super.configure (theConfig);
  }

  @Override
  public boolean enableEventWatch ()
  {
    return false;
  }

  /**
   * No event support, so this only sleeps for theDelay; an interrupt is swallowed.
   */
  @Override
  public void waitForEvent (int theDelay)
  {
    try
    {
      Util_Logger.debug (logger, "waitForEvent not implemented in class pdrLoaderDataIOAzure");
      Thread.sleep (theDelay);
    }
    catch (Exception e)
    {}
  }

  @Override
  public void pollForNewReportsDir (String thePollingDir, boolean isTrickle)
  {
    try
    {
      fsConnectionInt fci = getConnection ();

      // Get a directory listing of all files
      Map<String, fsFileInfo> dirListing = fci.listFiles (thePollingDir, getFileFilter (), null);

      // The first poll of a folder compares against an empty listing, so every file it lists
      // counts as new.
      Map<String, fsFileInfo> lastListing = itsLastDirListing.get (thePollingDir);

      if (lastListing == null)
      {
        lastListing = new HashMap<String, fsFileInfo> ();
      }

      // Make a list of files we haven't seen before
      List<fsFileInfo> dirFileList = new ArrayList<fsFileInfo> ();

      for (fsFileInfo file : dirListing.values ())
      {
        // We are using file names as keys in the file listing, and have found that we don't have an equivalent file listed previously: add this to our list
        // Note: use file names, not File.equals, as file may have been updated, which would mean it would show as different in the listing, due to a different modified timestamp.
        //       This would mean that a new file with the same name would not be found and processed, so we just check for the file name instead.
        if (!lastListing.containsKey (file.getFilename ()))
        {
          dirFileList.add (file);
        }
      }

      if (!dirFileList.isEmpty ())
      {
        // A comparator that needs timestamps is used only when the source supports them; otherwise
        // files are queued in listing order.
        fsFileComparatorInt fileComparator = fsFileComparatorManager.getInstance ().getComparator (getProcessOrder ());

        // Check if the comparator requires timestamping..
        if (fileComparator.requiresTimestamp ())
        {
          // and do all files have timestamps
          if (fci.supportsFileTimestamps ())
          {
            Collections.sort (dirFileList, fileComparator);
          }
          else
          {
            Util_Logger.warning (logger, "Sort order of " + getProcessOrder () + " not supported in source " + fci.getDataSourceId ());
          }
        }
        else
        {
          Collections.sort (dirFileList, fileComparator);
        }

        // Loop through all files we think are new
        for (fsFileInfo file : dirFileList)
        {
          try
          {
            queueRemoteEvent (file, isTrickle, true);
          }
          catch (Exception e)
          {
            // In order to not stall a process indefinitely, remove the failed queuing file from
            // the lastListing, that way a 'new' event can be triggered again in the next polling cycle.
            dirListing.remove (file.getFilename ());
          }
        }
      }

      // Copy the latest directory listing to out reference map, also when nothing is new, so
      // that a name which has gone from the folder counts as new when it comes back
      itsLastDirListing.put (thePollingDir, dirListing);
    }
    catch (Exception e)
    {
      Util_Logger.errorNoRaise (logger, "Error polling for new content from " + thePollingDir + ": " + e.getMessage (), e);
    }
  }

  @Override
  public void archiveReport (pdrLoaderTask theTask) throws ApplicationException
  {
    // The source is deleted only once it is archived, or when no archive is needed; if the archive
    // put fails, the file stays where it is.
    boolean canDelete = false;

    try
    {
      fsConnectionInt fci = getConnection ();

      if (theTask.getSaveToArchive ())
      {
        String archiveDir = getArchiveDir (theTask);

        if (!Util.isBlank (archiveDir))
        {
          canDelete = false;

          fsFileInfo localFile = theTask.getLocalFile ();

          fci.putFile (localFile, archiveDir, true, null);

          canDelete = true;
        }
        else
        {
          // No archive directory required
          canDelete = true;
        }
      }
      else
      {
        canDelete = true;
      }
    }
    catch (Exception e)
    {
      Util_Logger.error (logger, "Error moving file " + theTask.getFilename () + " to archive directory: " + e.getMessage (), e);
    }

    if (canDelete)
    {
      try
      {
        // Remove newly arrived file from Reports dir
        fsFileInfo file = theTask.getRemoteFile ();

        if (file != null)
        {
          getConnection ().deleteFile (file);
        }
        else
        {
          // Local tasks have no remote file, so the local file is deleted by its name instead.
          FileUtilities.deleteFile (theTask.getFilename ());
        }
      }
      catch (Exception e)
      {
        Util_Logger.error (logger, "Error deleting file " + theTask.getFilename () + " from " + getProtocol () + " directory: " + e.getMessage (), e);
      }
    }
  }

  /**
   * The copy and the source delete are independent; the source is removed even when the copy to
   * the error dir fails.
   */
  @Override
  public void archiveReportToError (pdrLoaderTask theTask) throws ApplicationException
  {
    try
    {
      // Move queued file to Error dir
      getConnection ().putFile (theTask.getLocalFile (), getErrorDir (), true, null);
    }
    catch (Exception e)
    {
      Util_Logger.error (logger, "Error moving file " + theTask.getFilename () + " to error directory: " + e.getMessage (), e);
    }

    try
    {
      // Remove newly arrived file from Reports dir
      fsFileInfo file = theTask.getRemoteFile ();

      if (file != null)
        getConnection ().deleteFile (file);
    }
    catch (Exception e)
    {
      Util_Logger.error (logger, "Error deleting file " + theTask.getFilename () + " from " + getProtocol () + " directory: " + e.getMessage (), e);
    }
  }
}
