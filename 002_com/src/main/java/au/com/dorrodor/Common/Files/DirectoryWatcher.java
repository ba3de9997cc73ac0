package au.com.dorrodor.Common.Files;

import au.com.dorrodor.Common.Logging.Util_Logger;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java NIO watcher for directory create events
 * 
 * Implementation notes
 * - only ENTRY_CREATE events are registered
 * - after each event the watcher waits 50ms before flagging that a file was detected
 * - waitForFile polls the detected flag, so any number of events within a wait collapse into a single wake up
 */
public class DirectoryWatcher implements Runnable
{
  private static Logger logger = LoggerFactory.getLogger (DirectoryWatcher.class);
  
  public String  itsDirectory;
  /**
   * Volatile because stop() and waitForFile() run on other threads than monitor(); without it the
   * loops could never see the change.
   */
  private volatile boolean   itsIsRunning   = true;
  /**
   * Set by the monitor thread and cleared by waitForFile, so events that arrive during one wait
   * merge into a single wake up.
   */
  private volatile boolean   detectedFile   = false;
    
  
  // ----------------------------------------------------------------------------------------------------------------
  // Constructor
  // ----------------------------------------------------------------------------------------------------------------
  public DirectoryWatcher (String theDirectory)
  {
    itsDirectory = theDirectory;
  }
  
  // ----------------------------------------------------------------------------------------------------------------
  // Sleep up to the passed interval or until a new file is received
  // ----------------------------------------------------------------------------------------------------------------
  public void waitForFile (long theTimeout)
  {
    try
    {    
      // Counts in 100ms steps, so a timeout of 150 waits 200ms and a timeout of zero or less
      // returns at once.
      long count = 0;
      Util_Logger.debug(logger, "Sleeping for " + theTimeout + "ms waiting for file watch event");

      // The timeout is an upper bound; a create event ends the wait at the next 100ms check.
      while (! detectedFile && count < theTimeout) //stay in Loop until new file or the timeout has elapsed
      {
        Thread.sleep(100);
        count += 100;
      }
      
      //Reset the flag for next time and fall through (either due to timeout, or because a new file was received)
      detectedFile = false;
    }
    catch (InterruptedException ignored) 
    {}    
  }
  
  // ----------------------------------------------------------------------------------------------------------------
  // Do the actual monitoring
  // ----------------------------------------------------------------------------------------------------------------
  public void monitor()
  {
    // A new watch service is built on every pass, so a deleted or unreachable directory is retried
    // until stop() is called.
    while (itsIsRunning)
    {
      try (WatchService watchService = FileSystems.getDefault ().newWatchService ())
      {
        // Open a 'watch service' on a given directory - only notify for a file create event
        Path path = Paths.get (itsDirectory);
        // Throws if the directory is missing, which lands in the outer catch and its 60 second
        // back off.
        path.register (watchService, StandardWatchEventKinds.ENTRY_CREATE); 

        // Log that we are watching it
        Util_Logger.info(logger, "Watch service registered for dir: " + path.toString ());
     
        // Poll on events from the directory
        WatchKey key;
        do
        {
          // Cleared before take() so an interrupt leaves key null; key.reset() then throws a
          // NullPointerException, the outer catch handles it and the watch is rebuilt after the
          // back off.
          key = null;
          try
          {
            // Blocks until an event arrives, so stop() only takes effect after the next event or a
            // failure.
            key = watchService.take ();
            // The events are drained and dropped; the key must be emptied before reset() or it is
            // signalled again at once.
            key.pollEvents ();
            
            //Received a new file from the directory we are observing, wait 50ms for any more events and then break out to process
            Thread.sleep(50);
            detectedFile = true;
          }
          catch (InterruptedException ignored)
          {
            //Interrupted while waiting - key stays null and the outer handler restarts the watch
          }            
        }
        while (key.reset()); //continue while the key is still valid
        
        // reset() returns false once the key is cancelled or the directory is gone; the outer loop
        // then registers a new watch.
        Util_Logger.errorNoRaise(logger, "Directory watch on " + itsDirectory + " is now invalid");
      }
      catch (Exception e)
      {
        Util_Logger.errorNoRaise(logger, "Detected error in directory watch service [" + itsDirectory + "] : " + e.getMessage(), e);

        // Waits a minute between failed attempts so a missing directory does not flood the log.
        try {Thread.sleep(60000);} catch (InterruptedException e1) {}
      }     
    }
    
    // Reached only after stop() and after the current watch has ended.
    Util_Logger.info(logger, "Directory watch service [" + itsDirectory + "] closed");
  }
  
  // ----------------------------------------------------------------------------------------------------------------
  // Runnable method to monitor asynchronously
  // ----------------------------------------------------------------------------------------------------------------
  @Override
  public void run ()
  {
    monitor ();    
  }
  
  // ----------------------------------------------------------------------------------------------------------------
  // Signal it to stop running once done
  // ----------------------------------------------------------------------------------------------------------------
  public void stop ()
  {
    itsIsRunning = false;
  }
  
  public boolean getIsRunning ()
  {
    return itsIsRunning;
  }
}
