/*
 * Stops a second copy of the application from running by holding a local file lock. setLock
 * creates and locks the named file, touchLockFile rewrites its contents with the current time, and
 * releaseLock frees the lock and deletes the file. The private constructor registers a JVM
 * shutdown hook that calls releaseLock, so the lock is also freed on exit. Errors while touching
 * or releasing the lock are logged, not thrown.
 */
package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileLockLocal;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class InstanceLockManager
 * Singleton
 */
public class InstanceLockManager
{
  // Variables
  private static Logger logger = LoggerFactory.getLogger(InstanceLockManager.class);
  /**
   * Set by setLock; while it is null, touching and releasing the lock do nothing.
   */
  private fsFileInfo itsLockFile;


  // 
  // CONSTRUCTOR
  // 
  private InstanceLockManager()
  {
    // Singleton

    // Register to release the lock on shutdown - just in case
    Runtime.getRuntime().addShutdownHook(new Thread()
    {
        @Override
        public void run() {
            InstanceLockManager.releaseLock();
        }
    });
  }

  private static class SingletonHolder 
  {
    private static InstanceLockManager instance = new InstanceLockManager();
  }

  public static InstanceLockManager getInstance()
  {
    return SingletonHolder.instance;
  }

  // 
  // PUBLIC METHODS
  //

  /**
   * Set an instance lock
   * @param theLockFile  Filename to use as lock file
   * @return  Return true on success else false
  */
  public boolean setLock(String theLockFile)
  {
    itsLockFile = new fsFileInfo(new File(theLockFile));
    itsLockFile.setFileType(fsFileTypeEnum.FILE);
        
    fsFileLockLocal lck = new fsFileLockLocal();
    lck.lockFile(itsLockFile);

    // Success is read from the file info's lock state after lockFile runs, not from a return value
    // of lockFile.
    return itsLockFile.hasValidLock();
  }

  public void touchLockFile()
  {
    try
    {
      if (itsLockFile != null)
      {
        // The contents are the current time formatted as dd/MM/yyyy HH:mm:ss, written through the
        // held lock rather than by reopening the file.
        byte[] data = Util.dateToStr(new Date(), "dd/MM/yyyy HH:mm:ss").getBytes();
        itsLockFile.getLockData().updateLockedFileContents(data);
      }
    }
    catch (Exception ex)
    {
      Util_Logger.errorNoRaise(logger, "Error touching application instance lock file: " + ex.getMessage(), ex);
    }
  }

  public static void releaseLock()
  {
    getInstance().releaseFileLock();
  }

  private void releaseFileLock()
  {
    try
    {
      if (itsLockFile != null)
      {
        itsLockFile.releaseLock();
        // The file is deleted after the lock is released, so it is never removed while still
        // locked.
        FileUtilities.deleteFile(itsLockFile.getPath());
      }
    }
    catch (Exception ex)
    {
      Util_Logger.errorNoRaise(logger, "Error releasing application instance lock file: " + ex.getMessage(), ex);
    }
  }
}
