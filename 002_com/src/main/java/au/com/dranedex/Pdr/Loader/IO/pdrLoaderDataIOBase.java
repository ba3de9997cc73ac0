/*
 * Moves report files from watched folders into a local queue and hands each one to the loader
 * threads as a task. configure must run first: it reads the folder paths, checks that they exist,
 * and builds the file-mask filter and the accepted data-source list that the later calls use.
 * pollForNewReports drains the queued folder once at start-up and then polls the reports and
 * trickle folders; subclasses supply the remote directory poll. Each file becomes an fsFileInfo
 * and goes to queueReportEvent, which builds a pdrLoaderTask, fills it from the report-type config
 * and offers it to every loader thread. Tasks that fail are sent to archiveReportToError, and the
 * class also delivers outgoing request and dump files through the internal connection.
 */
package au.com.dranedex.Pdr.Loader.IO;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilter;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionLocal;
import au.com.dorrodor.Common.FileSystem.fsFileComparatorManager;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.Files.FileMaskSpecification;
import au.com.dorrodor.Common.Files.FileNameTokenResolver;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrReportTypeConfig;
import au.com.dranedex.Pdr.Loader.Processor.pdrLoaderFileFactory;
import au.com.dranedex.Pdr.Loader.Processor.pdrLoaderFileInt;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dranedex.Pdr.Loader.pdrLoaderThread;
import au.com.dranedex.Pdr.Loader.pdrLoaderThreadManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class pdrLoaderDataIOBase implements pdrLoaderDataIOInt
{
  private static Logger logger = LoggerFactory.getLogger (pdrLoaderDataIOBase.class);
  private Properties itsConfig;
  private boolean itsConfigValid;
  private String itsProtocol;
  /**
   * Set true by configure and cleared after the first pollForNewReports call, so the queued folder
   * is swept only once per start-up.
   */
  private boolean itsFirstPollCycle;
  private String itsRequestDir;
  private String itsErrorDir;
  private String itsLogDir;
  private String itsTempDir;
  private String itsQueuedDir;
  private String itsReportsDir;
  private String itsReportsTrickleDir;
  /**
   * Name passed to fsFileComparatorManager to choose the sort order of polled files; it defaults
   * to OLDEST.
   */
  private String itsProcessOrder;
  /**
   * When true, a task that no loader thread matches or holds is archived; when false, it is only
   * logged with a warning.
   */
  private boolean itsNoMaskArchive;
  private fsConnectionFileFilter itsFileFilter;
  /**
   * Trimmed, case-insensitive list of allowed report sources; when it is null, validateDataSource
   * accepts every source.
   */
  private String[] itsAcceptedDataSources;

  public pdrLoaderDataIOBase (String theProtocol)
  {
    itsProtocol = theProtocol;
  }

  @Override
  public void configure (Properties theConfig) throws ApplicationException
  {
    itsConfig = theConfig;
    // Starts as valid; each getFolderConfig call can clear the flag, so the check after the folder
    // reads covers all of them together.
    itsConfigValid = true;

    if (Util.getProperty (itsConfig, "file_load_nomask_archive", "false").equalsIgnoreCase ("true"))
    {
      itsNoMaskArchive = true;
    }
    else
    {
      itsNoMaskArchive = false;
    }

    itsTempDir = getFolderConfig ("file_temp_dir", false);
    itsRequestDir = getFolderConfig ("file_request_dir", true);
    itsLogDir = getFolderConfig ("file_log_dir", true);
    itsReportsDir = getFolderConfig ("file_reports_dir", true);
    itsReportsTrickleDir = getFolderConfig ("file_trickle_reports_dir", true);
    itsQueuedDir = getFolderConfig ("file_queue_dir", false);
    itsErrorDir = getFolderConfig ("file_error_dir", true);
    // This call is made only for its existence check on the fixed part of the path; the real
    // archive folder is resolved for each task in getArchiveDir.
    getFolderConfig ("file_archive_dir", true);
    itsProcessOrder = Util.getProperty (theConfig, "file_process_order", "OLDEST");

    if (!itsConfigValid)
    {
      Util_Logger.error (logger, "Detected invalid folder configuration, aborting start up");
    }

    try
    {
      FileMaskSpecification fms = new FileMaskSpecification ();

      fms.setIncludeFileMask (Util.getProperty (itsConfig, "file_reports_mask_inc", null));
      fms.setExcludeFileMask (Util.getProperty (itsConfig, "file_reports_mask_exc", null));
      fms.setFileMaskMode (Util.getProperty (itsConfig, "file_reports_mask_mode", "EXCLUSIVE"));

      // The filter is built only when the mask settings are read without error; if that step
      // fails, itsFileFilter keeps its previous value, or null on the first configure.
      itsFileFilter = new fsConnectionFileFilter ()
      {
        @Override
        public boolean accept (fsFileInfo theFile)
        {
          return fms.checkFileMask (theFile.getFilename ());
        }
      };

    }
    catch (Exception e)
    {
      Util_Logger.error (logger, "Error initiating loader file mask: " + e.getMessage (), e);
    }

    itsAcceptedDataSources = Util.getColumns (Util.getProperty (itsConfig, "instance_data_sources", null), ',');

    itsFirstPollCycle = true;
  }

  /**
   * Reads a folder property, keeps only its fixed part, and checks that this part exists, either
   * through the internal connection (isInternal) or on the local disk. Example:
   * reports/{market}/inbox becomes reports/inbox. If the property is missing or the folder is
   * absent, it logs, clears itsConfigValid and still returns whatever it has, which may be null.
   */
  private String getFolderConfig (String thePropertyName, boolean isInternal)
  {
    String folder = null;
    StringBuilder sb;

    try
    {
      folder = Util.getProperty (itsConfig, thePropertyName);

      // Strip out any token path elements, keeping only the fixed part of the folder
      if (folder.contains ("{"))
      {
        sb = new StringBuilder ();
        for (String token : Util.getList (folder, '/'))
        {
          if (!token.startsWith ("{"))
          {
            if (sb.length () > 0)
              sb.append ("/");
            sb.append (token);
          }
        }
        folder = sb.toString ();
      }
    }
    catch (Exception e)
    {
      Util_Logger.errorNoRaise (logger, "Detected missing configuration [" + thePropertyName + "]");
      itsConfigValid = false;
    }

    // A blank or null result skips the existence check, so a missing property is reported once, as
    // missing configuration, and not also as a missing folder.
    if (!Util.isBlank (folder))
    {
      try
      {
        boolean exists = false;

        if (isInternal)
        {
          exists = getConnection ().exists (folder, "");
        }
        else
        {
          exists = Files.exists (Path.of (folder));
        }

        if (!exists)
        {
          Util_Logger.errorNoRaise (logger, "Detected missing folder [" + folder + "]");
          itsConfigValid = false;
        }
      }
      catch (Exception e)
      {
        Util_Logger.errorNoRaise (logger, "Unable to check for existance of folder [" + folder + "]: " + e.getMessage (), e);
        itsConfigValid = false;
      }
    }

    return folder;
  }

  @Override
  public String getProtocol ()
  {
    return itsProtocol;
  }

  protected String getReportsDir ()
  {
    return itsReportsDir;
  }

  protected String getReportsTrickleDir ()
  {
    return itsReportsTrickleDir;
  }

  protected String getQueuedDir ()
  {
    return itsQueuedDir;
  }

  protected String getErrorDir ()
  {
    return itsErrorDir;
  }

  @Override
  public String getTempDir ()
  {
    return itsTempDir;
  }

  /**
   * Returns null when file_archive_dir is blank, which callers treat as "no archiving". Otherwise
   * it fills the pattern's tokens from parameters taken from the task's local file, plus
   * confidentiality and file_id when the task has them.
   */
  protected String getArchiveDir (pdrLoaderTask theTask) throws Exception
  {
    String archiveDir = null;
    String archiveDirPattern = Util.getProperty (itsConfig, "file_archive_dir", "");

    if (!Util.isBlank (archiveDirPattern))
    {
      Map parmList = FileNameTokenResolver.getParameterList (theTask.getLocalFile ());

      if (!Util.isBlank (theTask.getConfidentiality ()))
        parmList.put ("confidentiality", theTask.getConfidentiality ());

      if (!Util.isBlank (theTask.getFileId ()))
        parmList.put ("file_id", theTask.getFileId ());

      archiveDir = FileNameTokenResolver.process (archiveDirPattern, parmList);
    }

    return archiveDir;
  }

  protected String getProcessOrder ()
  {
    return itsProcessOrder;
  }

  protected fsConnectionFileFilter getFileFilter ()
  {
    return itsFileFilter;
  }

  /**
   * A blank source is always accepted. Otherwise the trimmed source must match a configured entry
   * without regard to case; for example, with a list of "ASX, chi", a source of " CHI " is
   * accepted and "XYZ" is rejected.
   */
  protected boolean validateDataSource (String theReportSource)
  {
    boolean accepted = true;

    if (!Util.isBlank (theReportSource) && itsAcceptedDataSources != null)
    {
      accepted = false;
      for (int loop = 0; loop < itsAcceptedDataSources.length; loop++)
        if (theReportSource.trim ().equalsIgnoreCase (itsAcceptedDataSources[loop].trim ()))
        {
          accepted = true;
          break;
        }
    }

    return accepted;
  }

  /**
   * Builds an fsFileInfo from a local File. Directory and name are copied into new String objects
   * so that the result holds no reference to the File's own strings; the modified date comes from
   * lastModified.
   */
  @SuppressFBWarnings (value = "DM_STRING_CTOR", justification = "Avoid holding object reference")
  protected fsFileInfo convertLocalFile (File theQFile) throws ApplicationException
  {
    fsFileInfo file = new fsFileInfo ();

    file.setDirectory (new String (theQFile.getParent ()));
    file.setFilename (new String (theQFile.getName ()));
    file.setSize (theQFile.length ());
    file.setModifiedDate (new Date (theQFile.lastModified ()), true);

    if (theQFile.isDirectory ())
    {
      file.setFileType (fsFileTypeEnum.DIRECTORY);
    }
    else
    {
      file.setFileType (fsFileTypeEnum.FILE);
    }

    return file;
  }

  /**
   * On the first cycle the trickle folder is not polled; it is read from the second cycle onward.
   */
  @Override
  public void pollForNewReports ()
  {
    // At start up, check for any files left in the Queued directory
    // to ensure no loss of outstanding jobs on restart.
    if (itsFirstPollCycle)
    {
      pollForNewReportsLocalDir (itsQueuedDir, false, false);
      pollForNewReportsDir (getReportsDir (), false);
    }
    else // On following poll cycles, check both reports and trickle reports directories
    {
      pollForNewReportsDir (getReportsDir (), false);
      pollForNewReportsDir (getReportsTrickleDir (), true);
    }

    itsFirstPollCycle = false;
  }

  public abstract void pollForNewReportsDir (String thePollingDir, boolean isTrickle);

  /**
   * Lists a local folder through the mask filter, sorts the entries by the configured process
   * order, and moves each one into the queued folder through queueLocalFile. Errors are logged and
   * not thrown, so one failing folder does not stop the poll cycle.
   */
  public void pollForNewReportsLocalDir (String thePollingDir, boolean isTrickle, boolean updateActivityTimestamp)
  {
    try
    {
      fsConnectionInt fci;

      fci = new fsConnectionLocal ("local", false, null);

      Map<String, fsFileInfo> dirListing = fci.listFiles (thePollingDir, getFileFilter (), null);

      if (dirListing != null)
      {
        List<fsFileInfo> dirFileList = new ArrayList<fsFileInfo> (dirListing.values ());
        Collections.sort (dirFileList, fsFileComparatorManager.getInstance ().getComparator (itsProcessOrder));

        // Loop through files
        for (fsFileInfo file : dirFileList)
        {
          // Test if item still exists: it may have been already processed in this run
          if (fci.exists (file) && !file.isDirectory () && FileUtilities.checkFileIsNotLocked (file.getPath ()))
          {
            queueLocalFile (new File (file.getPath ()), isTrickle, true);

            if (updateActivityTimestamp)
              FilesystemManager.getInstance ().updateReceiveActivity ("internal", 1, file.getSize () / 1024.0);
          }
        }
      }
    }
    catch (Exception e)
    {
      Util_Logger.errorNoRaise (logger, "Error polling for new content from " + thePollingDir + ": " + e.getMessage (), e);
    }
  }

  /**
   * Copies a remote file into theLocalFolder and returns its details. Size and modified date come
   * from the source listing, not from the local copy. If the transfer fails, the error is logged
   * and an fsFileInfo with none of these fields set is returned.
   */
  protected fsFileInfo getRemoteFile (fsFileInfo theSourceFile, String theLocalFolder) throws ApplicationException
  {
    fsFileInfo file = new fsFileInfo ();

    try
    {
      // Transfer file to local drive.
      getConnection ().getFile (theSourceFile, theLocalFolder);

      // Construct the local file info, setting dir/filename, size and modified date
      file.setDirectory (theLocalFolder);
      file.setFilename (theSourceFile.getFilename ());
      file.setSize (theSourceFile.getSize ());
      file.setModifiedDate (theSourceFile.getModifiedDate (), true);
      file.setFileType (fsFileTypeEnum.FILE);

      // Keep the activity tracker up to date
      FilesystemManager.getInstance ().updateReceiveActivity ("internal", 1, theSourceFile.getSize () / 1024.0);
    }
    catch (Exception e)
    {
      Util_Logger.error (logger, "Error fetching remote file " + theSourceFile.getFilename () + ": " + e.getMessage (), e);

    }

    return file;
  }

  @Override
  public void queueLocalFile (String theInFile, boolean isATrickleFile, boolean saveToArchive) throws ApplicationException
  {
    if (theInFile != null)
    {
      queueLocalFile (new File (theInFile), isATrickleFile, saveToArchive);
    }
  }

  /**
   * The target path is the queued folder plus the file's own name, so a file that is already in
   * the queued folder resolves to its current path. The event is built from the queued path even
   * when the rename fails.
   */
  public void queueLocalFile (File theInFile, boolean isATrickleFile, boolean saveToArchive) throws ApplicationException
  {
    if (theInFile != null)
    {
      String queuedFile = Util.getFileUrl (itsQueuedDir + File.separator + theInFile.getName ());

      File qFile = new File (queuedFile);

      try
      {
        FileUtilities.renameFile (theInFile.getPath (), queuedFile);
      }
      catch (Exception e)
      {
        Util_Logger.error (logger, "Error moving file " + theInFile.getPath () + " to queue directory: " + e.getMessage (), e);
      }

      queueLocalEvent (convertLocalFile (qFile), isATrickleFile, saveToArchive);
    }
  }

  @Override
  public void queueLocalFile (String theFile) throws ApplicationException
  {
    queueLocalFile (theFile, false, true);
  }

  /**
   * Synchronized so that tasks from concurrent pollers are offered to the loader threads one at a
   * time. A handler that does not load data gets fixed defaults: active, not sequential, priority
   * 1.
   */
  public synchronized void queueReportEvent (fsFileInfo theRemoteFile, fsFileInfo theQFile, boolean isATrickleFile, boolean saveToArchive) throws ApplicationException
  {
    Util_Logger.debug (logger, "Queuing report event " + theQFile.getFilename ());

    pdrLoaderTask task;

    task = new pdrLoaderTask (theRemoteFile, theQFile, isATrickleFile, saveToArchive);

    pdrLoaderFileInt fileLoader = pdrLoaderFileFactory.getInstance ().getHandler (theQFile);

    try
    {
      task.setProcessor (fileLoader);

      if (fileLoader.loadsData ())
      {
        // Confirm that this data source is valid for the target instance
        if (!validateDataSource (task.getDataSource ()))
        {
          // Throwing here sends the task through the catch block below, so a file from a rejected
          // source ends up in the error folder.
          throw new Exception ("Unaccepted data source [" + task.getDataSource () + "]");
        }
        pdrReportTypeConfig reportTypeConfig = pdrConfigManager.getInstance ().getReportTypeConfig (task.getReportType ());

        task.setTransactionTypeOverride (reportTypeConfig.getTransactionTypeOverride ());
        task.setIsActive (reportTypeConfig.getIsActive ());
        task.setSequentialProcess (reportTypeConfig.getSequentialProcess ());

        if (Util.noNull (reportTypeConfig.getMarket ()).equalsIgnoreCase ("SYSTEM"))
        {
          task.setLockEntity ("SYSTEM");
        }

        // Trickle files take the report type's archive priority; all other files take its process
        // priority.
        if (isATrickleFile)
          task.setPriority (reportTypeConfig.getArchivePriority ());
        else
          task.setPriority (reportTypeConfig.getProcessPriority ());
      }
      else
      {
        task.setTransactionTypeOverride (null);
        task.setIsActive (true);
        task.setSequentialProcess (false);
        task.setPriority (1);
      }

      /* Specific overrides for pdr config files */
      if (task.getReportType ().equalsIgnoreCase ("PDR_CONFIG"))
      {
        task.setSequentialProcess (true);
        task.setIsActive (true);
      }

      Util_Logger.debug (logger, "Adding load file task " + theQFile.getPath ());

      int decodeResult;
      int matchedCount = 0;
      boolean heldFound = false;

      // Each thread's accept result is counted: 0 means it takes the task and 2 means it holds it.
      // Any other value counts as no match.
      for (pdrLoaderThread handler : pdrLoaderThreadManager.getInstance ().getHandlers ())
      {
        // Give notification to each loader thread
        decodeResult = handler.accept (task);

        if (decodeResult == 0)
        {
          matchedCount++;
        }
        else if (decodeResult == 2)
        {
          heldFound = true;
        }
      }

      // No loader thread matched the file
      if (matchedCount == 0 && !heldFound)
      {
        // Is the no mask archive set
        if (itsNoMaskArchive)
        {
          archiveReport (task);
          Util_Logger.info (logger, task.getFilename () + " archived as no matching file masks");
        }
        else
        {
          Util_Logger.warning (logger, task.getFilename () + " has no matching file mask in loader threads");
        }
      }
    }
    catch (Exception e)
    {
      Util_Logger.errorNoRaise (logger, "Error queuing file [" + task.getName () + "] : " + e.getMessage (), e);

      // Any failure while building or offering the task moves the queued file to the error folder,
      // and the exception is not passed on.
      archiveReportToError (task);
    }
  }

  /**
   * The existence check skips files that have gone since the listing was taken. The original
   * remote file is kept in the task next to the local copy made in the queued folder, so the
   * archive step can delete it from the source.
   */
  public void queueRemoteEvent (fsFileInfo theInFile, boolean isATrickleFile, boolean saveToArchive) throws ApplicationException
  {
    if (theInFile != null)
    {
      if (exists (theInFile))
        queueReportEvent (theInFile, getRemoteFile (theInFile, itsQueuedDir), isATrickleFile, saveToArchive);
      else
        Util_Logger.debug (logger, "Skipping file " + theInFile.getName () + " as it no longer exists");
    }
  }

  /**
   * Local events carry no remote file, so the archive step deletes the local file by its name.
   */
  public void queueLocalEvent (fsFileInfo theInFile, boolean isATrickleFile, boolean saveToArchive) throws ApplicationException
  {
    queueReportEvent (null, theInFile, isATrickleFile, saveToArchive);
  }

  /**
   * Uploads theTempFile through the internal connection into theTargetFolder and records the send
   * activity in kilobytes.
   */
  private void deliverLocalFile (File theTempFile, String theFilename, String theTargetFolder) throws Exception
  {
    fsConnectionInt fci = getConnection ();
    fsFileInfo file = new fsFileInfo (theTempFile);

    // Deliver the local file to the target location
    fci.putFile (file, theTargetFolder, true, null);

    FilesystemManager.getInstance ().updateSendActivity ("internal", 1, file.getSize () / 1024.0);
  }

  @Override
  public void deliverRequest (File theBatchDataDumpFile, String theFilename) throws ApplicationException
  {
    try
    {
      // Request files go to the request folder; deliverBatchDataDump sends dump files to the log
      // folder instead. Failures in either are logged, not thrown.
      deliverLocalFile (theBatchDataDumpFile, theFilename, itsRequestDir);
    }
    catch (Exception e)
    {
      Util_Logger.error (logger, "Error delivering request " + theFilename + ": " + e.getMessage (), e);
    }
  }

  @Override
  public void deleteRequest (String theFilename) throws Exception
  {
    fsConnectionInt fci = getConnection ();

    fci.deleteFile (itsRequestDir, theFilename);
  }

  @Override
  public void deliverBatchDataDump (File theBatchDataDumpFile, String theFilename) throws ApplicationException
  {
    try
    {
      deliverLocalFile (theBatchDataDumpFile, theFilename, itsLogDir);
    }
    catch (Exception e)
    {
      Util_Logger.error (logger, "Error delivering request " + theFilename + ": " + e.getMessage (), e);
    }
  }

  /**
   * No connection is cached here; each call asks FilesystemManager for the internal connection. If
   * that lookup fails, the error is logged and null is returned.
   */
  public fsConnectionInt getConnection () throws ApplicationException
  {
    fsConnectionInt connection = null;

    try
    {
      connection = FilesystemManager.getInstance ().getInternalConnection ();
    }
    catch (Exception e)
    {
      Util_Logger.error (logger, "Error getting " + itsProtocol + " connection: " + e.getMessage (), e);
    }

    return connection;
  }

  @Override
  public boolean exists (fsFileInfo theFile) throws ApplicationException
  {
    boolean fileFound = false;

    try
    {
      fileFound = getConnection ().exists (theFile);
    }
    catch (Exception e)
    {
      Util_Logger.error (logger, "Error checking for existance of file " + theFile.getPath () + ": " + e.getMessage (), e);
    }

    return fileFound;
  }

  /**
   * Returns an empty map, not null, when the error-folder listing fails.
   */
  @Override
  public Map<String, fsFileInfo> checkForFailedFileLoads (fsConnectionFileFilterInt theFilter)
  {
    Map<String, fsFileInfo> dirListing = new HashMap<String, fsFileInfo> ();

    try
    {
      dirListing = getConnection ().listFiles (itsErrorDir, theFilter, null);
    }
    catch (Exception e)
    {
      Util_Logger.errorNoRaise (logger, "Error checking for failed file loads: " + e.getMessage (), e);
    }

    return dirListing;
  }

  @Override
  public void reprocessErrorFile (fsFileInfo theFile) throws Exception
  {
    fsConnectionInt fci = getConnection ();

    // The file is first fetched into the temp folder and uploaded to the trickle folder. The
    // original in the error folder is deleted only after that upload, because a failure in either
    // step throws before the delete.
    fci.putFile (fci.getFile (theFile, itsTempDir), itsReportsTrickleDir, true, null);
    fci.deleteFile (theFile);

    Util_Logger.info (logger, "Moved file " + theFile.getFilename () + " from Error to ReportsTrickle for reprocessing");
  }
}
