/*
 * Static helpers for local files: existence checks, deletion, rename, copy, archiving, lock
 * probing, touching and recursive folder copy. Delete, rename and copy share one retry policy that
 * sleeps between attempts and rethrows the last failure. The overloads taking File, String or
 * fsFileInfo convert their argument to a Path and delegate to those methods. deleteRecursive and
 * archiveFile are built on deleteFile and renameFile, so they inherit the retries.
 */
package au.com.dorrodor.Common.Files;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtilities
{
  private static Logger logger = LoggerFactory.getLogger (FileUtilities.class);

  /**
   * Largest chunk, 10,240 bytes, that copyFileChannels asks transferFrom to move per call.
   */
  private static final int BYTE_BUFFER_SIZE = 10 * 1024;
  /**
   * Shared by deleteFile, renameFile and copy: three attempts with a 1000 ms sleep after a failed
   * attempt. A persistent exception is therefore rethrown after about two seconds of waiting.
   */
  private static final int OPERATION_RETRY_ATTEMPTS = 3;
  private static final int OPERATION_RETRY_WAIT     = 1000;

  // ----------------------------------------------------------------------------------------------------------------
  // Recursively remove any existing files matching the mask in the directory and its sub directories
  // ----------------------------------------------------------------------------------------------------------------
  public static boolean deleteRecursive (File theRootPath, FilenameFilter fileMask) throws FileNotFoundException
  {
    // A missing root throws, but inside the walk a failed file delete only turns the result false.
    boolean result = true;

    if (!theRootPath.exists ())
      throw new FileNotFoundException(theRootPath.getAbsolutePath());

    if (theRootPath.isDirectory ())
    {
      // The filter applies at every level, so a subdirectory is descended only if the filter
      // accepts it (FilenameFilterMask accepts all directories). Only files are deleted;
      // directories are left in place.
      File[] children = theRootPath.listFiles (fileMask);

      // The recursive call comes first in the &&, so one false result does not short-circuit
      // deletion of the remaining children.
      if (children != null)
      {
        //Recursively delete any files contained in the folder (one false results in an overall false result)
        for (File child : children)
          result = deleteRecursive (child, fileMask) && result;
      }
    }
    else
    {
      try
      {
        deleteFile (theRootPath);
      }
      catch (Exception e)
      {
        // Any exception from deleteFile, including its final rethrow, becomes false here, so
        // sibling files are still processed.
        result = false;
      }
    }

    return result;
  }

  public static boolean deleteRecursive (String theRootPath, FilenameFilter fileMask) throws FileNotFoundException
  {
    return FileUtilities.deleteRecursive (new File (theRootPath), fileMask);
  }

  // ----------------------------------------------------------------------------------------------------------------
  // Cover for quicker/cleaner code when checking a file exists
  // ----------------------------------------------------------------------------------------------------------------
  public static boolean fileExists (String theFile) throws IOException
  {
    return Files.exists(Paths.get (theFile));
  }
  
  public static boolean fileExists (File theFile) throws IOException
  {
    return Files.exists(Paths.get (theFile.getPath ()));
  }

  // ----------------------------------------------------------------------------------------------------------------
  // Cover for quicker/cleaner code when deleting a file
  // ----------------------------------------------------------------------------------------------------------------
  public static boolean deleteFile(Path thePath) throws IOException
  {
    int attempts = 0;
    boolean result = true;

    // A path that is already absent returns true without an attempt.
    if (Files.exists(thePath))
    {
      result = false;

      while (!result && attempts < OPERATION_RETRY_ATTEMPTS)
      {
        try
        {
          attempts++;
          // deleteIfExists returns false if the file vanished after the exists check. The loop
          // then sleeps and retries, and after three such attempts it returns false.
          result = Files.deleteIfExists(thePath);
          
          if (! result)
            try {Thread.sleep (OPERATION_RETRY_WAIT);} catch (Exception e) {}
        }
        catch (Exception e)
        {
          // Exceptions on the first two attempts are swallowed after a wait, and the third is
          // rethrown.
          if (attempts < OPERATION_RETRY_ATTEMPTS)
            try {Thread.sleep (OPERATION_RETRY_WAIT);} catch (Exception f) {}
          else
            throw e;
        }
      }
    }

    return result;
  }

  public static boolean deleteFile (File theFile) throws IOException
  {
    // A null File returns false rather than throwing.
    if (theFile != null)
      return deleteFile(Paths.get (theFile.getPath ()));
    else
      return false;
  }

  public static boolean deleteFile (String theFile) throws IOException
  {
    return deleteFile(Paths.get (theFile));
  }

  public static boolean deleteFile (fsFileInfo theFile) throws IOException
  {
    return deleteFile(Paths.get (theFile.getDirectory(), theFile.getFilename())); 
  }

  // ----------------------------------------------------------------------------------------------------------------
  // Cover for quicker/cleaner code when renaming a file
  // ----------------------------------------------------------------------------------------------------------------
  public static void renameFile(String theFromFile, String theToFile) throws IOException
  {
    Path sourcePath = Paths.get (theFromFile);
    Path targetPath = Paths.get (theToFile);

    // REPLACE_EXISTING lets the move overwrite a target of the same name.
    CopyOption[] options = new CopyOption[] { StandardCopyOption.REPLACE_EXISTING };
    boolean     noError = false;
    int         attempts = 0;

    // The loop ends only on success or on the rethrow. For example, failures on attempts 1 and 2
    // each wait 1000 ms, and attempt 3 then either succeeds or throws.
    while (!noError)
      try
      {
        attempts++;
        Files.move(sourcePath, targetPath, options);
        noError = true;
      }
      catch (Exception e)
      {
        if (attempts < OPERATION_RETRY_ATTEMPTS)
          try {Thread.sleep (OPERATION_RETRY_WAIT);} catch (Exception f) {}
        else
          throw e;
      }
  }

  public static void renameFile(File theFromFile, File theToFile) throws IOException
  {
    FileUtilities.renameFile(theFromFile.getPath (), theToFile.getPath ());
  }

  // ----------------------------------------------------------------------------------------------------------------
  // Copy the file, keeping its attributes
  // ----------------------------------------------------------------------------------------------------------------
  public static void copy(File theSourceFile, File theTargetFile) throws IOException
  {
    Path sourcePath = Paths.get (theSourceFile.getPath ());
    Path targetPath = Paths.get (theTargetFile.getPath ());

    // COPY_ATTRIBUTES carries the source attributes, such as the last-modified time, to the copy.
    // The retry loop below works the same way as renameFile's.
    CopyOption[] options = new CopyOption[] { StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.COPY_ATTRIBUTES
            } ;

    boolean     noError = false;
    int         attempts = 0;

    while (!noError)
      try
      {
        attempts++;
        Files.copy(sourcePath, targetPath, options);
        noError = true;
      }
      catch (Exception e)
      {
        if (attempts < OPERATION_RETRY_ATTEMPTS)
        {
          try {Thread.sleep (OPERATION_RETRY_WAIT);} catch (Exception f) {}
        }
        else
          throw e;
      }
  }

  // ----------------------------------------------------------------------------------------------------------------
  // Copy from one channel to another
  // ----------------------------------------------------------------------------------------------------------------
  public static void copyFileChannels (FileChannel theSource, FileChannel theDest) throws IOException
  {
    long count = 0;
    long size = theSource.size ();
    // transferFrom reads from the source's current position, so the source is rewound first. Its
    // position argument is where bytes are written in the destination. Example: a 25,600-byte
    // source moves as 10,240 + 10,240 + 5,120 bytes.
    theSource.position (0);
    while (count < size)
      count += theDest.transferFrom(theSource, count, size - count > BYTE_BUFFER_SIZE ? BYTE_BUFFER_SIZE : size - count);
  }

  // ----------------------------------------------------------------------------------------------------------------
  // Move a file to the specified archive folder
  //
  // Archive folder will be created if it hasn't already been
  // ----------------------------------------------------------------------------------------------------------------
  public static void archiveFile (String theFilename,String theArchiveDir) throws IOException
  {
    File fileIn = new File (theFilename);
    // mkdirs returns false when the folder already exists, so the log line appears only when the
    // folder is created now.
    File fileArchiveFolder = new File (theArchiveDir + File.separator);

    //Create the destination folder in case it does not exist
    if (fileArchiveFolder.mkdirs ())
      Util_Logger.info(logger, "Created archive folder [" + fileArchiveFolder.getPath () + "]");

    //Move the input file into the archive folder
    File fileArchive = new File (fileArchiveFolder, fileIn.getName ());
    // The file keeps its name inside the archive folder and, through renameFile's retries and
    // REPLACE_EXISTING, replaces any archived file of the same name.
    FileUtilities.renameFile (fileIn, fileArchive);
  }

  // ----------------------------------------------------------------------------------------------------------------
  // Check whether a file is not locked (i.e can be deleted, moved, read etc.)
  // ----------------------------------------------------------------------------------------------------------------
  public static boolean checkFileIsNotLocked (String theFileName)
  {
    boolean result = false;

    File file = null;
    FileChannel channel = null;
    FileLock lock = null;

    try
    {
      //Attempt to acquire a file lock
      file = new File (theFileName);
      // "rw" mode needs write access and creates the file if it is absent. Any exception, such as
      // a permission error, leaves the result false.
      channel = new RandomAccessFile (file, "rw").getChannel();
      // tryLock returns null when another program holds a conflicting lock, and it throws
      // OverlappingFileLockException if this JVM already holds one, so both cases read as locked.
      lock = channel.tryLock ();

      //If we could get a lock, then the file is not locked and is therefore deletable
      if (lock != null)
        result = true;
    }
    catch (Exception e) {}

    finally
    {
      // The probe lock is released and the channel closed straight away, so a true result leaves
      // the file unlocked.
      try
      {
        if (lock != null)
          if (lock.isValid ())
            lock.release ();

        if (channel != null)
          channel.close ();

        lock = null;
        file = null;
      }
      catch (Exception e1) {}
    }

    return result;
  }

  // ----------------------------------------------------------------------------------------------------------------
  // Update a file's last modified date/time
  // ----------------------------------------------------------------------------------------------------------------
  public static synchronized void touch (File theFile)
  {
    // Append mode creates a missing file without truncating an existing one, and setLastModified
    // then stamps the current time. The method is synchronized on the class and ignores every
    // error.
    try
    {
      //Open the file for output and then close again
      OutputStream towrite = new FileOutputStream (theFile, true);

      if (towrite != null)
        towrite.close ();

      theFile.setLastModified (System.currentTimeMillis ());
    }
    catch (Exception ignore) {}
  }

  // ----------------------------------------------------------------------------------------------------------------
  // Copy folder contents (recursively) including folders
  // ----------------------------------------------------------------------------------------------------------------
  public static void copyFolder(Path src, Path dest, CopyOption... options) throws IOException
  {
    // Each directory is created before the files inside it are visited, so every copy finds its
    // parent in place. relativize then resolve maps src/a/b.txt to dest/a/b.txt, and resolving the
    // String form lets dest sit on a different file system from src. The options apply to file
    // copies only, so without REPLACE_EXISTING an existing target file throws.
    Files.walkFileTree(src, new SimpleFileVisitor<Path>()
    {
      @Override
      public FileVisitResult preVisitDirectory (
              final Path dir,
              final BasicFileAttributes attrs) throws IOException
      {
        Files.createDirectories(dest.resolve(src.relativize(dir).toString()));
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(
              final Path file,
              final BasicFileAttributes attrs) throws IOException {
        Files.copy(file, dest.resolve(src.relativize(file).toString()), options);
        return FileVisitResult.CONTINUE;
      }
    });
  }
}
