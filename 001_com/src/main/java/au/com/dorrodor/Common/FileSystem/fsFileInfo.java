/*
 * Holds the metadata of one file being processed (location, name split into base name and
 * extension, type, size, modified date) together with its lock, event data and processing state.
 * Instances are built from a java.io.File, copied from another instance, or filled through
 * setters; setFilename derives Name, Extension and a default UniqueId. Event data is created on
 * first need by the methods that add API headers, ack headers, event parameters or filename-mask
 * variables, and setEventData may move EventReceivedDate to the event's own date. The lock methods
 * combine presence, whether the lock implements locking, and validity to decide if the file may be
 * processed.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Files.FileNameTokenResolver;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The File Info represents a file. It may be created from a File Object
 * or copied from another File Info.
 */
@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification="File meta data is consumed by trusted code")
public class fsFileInfo
{
   private static Logger logger = LoggerFactory.getLogger(fsFileInfo.class);

   /**
    * setFilename is the only method that derives Name and Extension from this value.
    */
   private String Filename;
   private String Directory;
   /**
    * Stays null when the file did not exist at construction, and isDirectory then reports false.
    */
   private fsFileTypeEnum FileType;
   private Date ModifiedDate;
   private boolean ModifiedDateExact;
   private String Name;
   private String Extension;
   private Long Size;
   /**
    * Takes Filename as its default whenever setFilename finds it blank.
    */
   private String UniqueId;
   private fsFileLockInt LockData;
   private fsEventData EventData;
   /**
    * Volatile so a value written by one thread is seen by threads reading isCompleted or
    * getProcessAttempts.
    */
   private volatile boolean Completed = false;
   private volatile int ProcessAttempts;

   // The date the event was received that caused this file to be processed. Defaults to the
   // creation time of this object. If received via an EventData with a source id and an event
   // date then the event data date is used.
   private Date EventReceivedDate = new Date();

   // Optional transaction MetaData for the file.
   private fsTransactionMetaData TransactionMetaData = new fsTransactionMetaData();

   public fsFileInfo()
   {
   }

   public fsFileInfo(fsFileInfo toClone)
   {
      // Lock data, the completion flag and the attempt count are not copied, so the copy starts
      // unlocked, not completed and at zero attempts. EventData and TransactionMetaData references
      // are shared, so changes through one instance show in the other.
      this.Filename = toClone.Filename;
      this.Directory = toClone.Directory;
      this.FileType = toClone.FileType;
      this.ModifiedDate = toClone.ModifiedDate;
      this.ModifiedDateExact = toClone.ModifiedDateExact;
      this.Name = toClone.Name;
      this.Extension = toClone.Extension;
      this.Size = toClone.Size;
      this.EventData = toClone.EventData;
      this.TransactionMetaData = toClone.TransactionMetaData;
      this.EventReceivedDate = toClone.EventReceivedDate;
      this.UniqueId = toClone.UniqueId;
   }


   public fsFileInfo(File theFile)
   {
      // getParent returns null for a bare name, and getPath then returns only the filename.
      this.setDirectory(theFile.getParent());
      this.setFilename(theFile.getName());

      if (theFile.exists())
      {
         if (theFile.isFile())
         {
            this.setFileType(fsFileTypeEnum.FILE);
         }
         else
         {
            this.setFileType(fsFileTypeEnum.DIRECTORY);
         }
      }

      // For a missing file java.io.File reports length 0 and lastModified 0, so the size is 0 and
      // the date is the epoch, still flagged exact.
      this.setSize(theFile.length());
      this.setModifiedDate(new Date(theFile.lastModified()), true);
   }

   /**
    * @return the Filename
    */
   public String getFilename()
   {
      return Filename;
   }

   /**
    * @param theFilename the Filename to set
    */
   public void setFilename(String theFilename)
   {
      Filename = theFilename;

      // Splits at the last dot: "data.tar.gz" gives Name "data.tar" and Extension "gz", ".profile"
      // gives an empty Name and Extension "profile", "report." gives Extension "", and no dot
      // gives Extension null.
      int pos = Filename.lastIndexOf(".");
      if (pos < 0)
      {
         Name = Filename;
         Extension = null;
      }
      else
      {
         Name = Filename.substring(0, pos);
         Extension = Filename.substring(pos + 1, Filename.length());
      }

      // Only fills a blank UniqueId, so a later rename through setFilename keeps the first id.
      if (Util.isBlank(this.getUniqueId()))
      {
         this.setUniqueId(Filename);
      }
   }


   /**
    * @return the UniqueId
    */
   public String getUniqueId()
   {
      return UniqueId;
   }


   /**
    * @param theUniqueId the UniqueId to set
    */
   public void setUniqueId(String theUniqueId)
   {
      this.UniqueId = theUniqueId;
   }


   /**
    * @param FileType the FileType to set
    */
   public void setFileType(fsFileTypeEnum FileType)
   {
      this.FileType = FileType;
   }

   public boolean isDirectory()
   {
      // A null FileType is not DIRECTORY, so files of unknown type are grouped with files by the
      // comparators.
      return FileType == fsFileTypeEnum.DIRECTORY;
   }

   /**
    * @return the ModifiedDate
    */
   public Date getModifiedDate()
   {
      return ModifiedDate;
   }

   public boolean getModifiedDateExact()
   {
      return ModifiedDateExact;
   }

   /**
    * @param ModifiedDate the ModifiedDate to set
    */
   public void setModifiedDate(Date ModifiedDate, boolean theExact)
   {
      this.ModifiedDate = ModifiedDate;
      this.ModifiedDateExact = theExact;
   }

   /**
    * @return the Directory
    */
   public String getDirectory()
   {
      return Directory;
   }

   /**
    * @param Directory the Directory to set
    */
   public void setDirectory(String Directory)
   {
      this.Directory = Directory;
   }

   /**
    * @return the Extension
    */
   public String getExtension()
   {
      return Extension;
   }

   /**
    * @return the Name
    */
   public String getName()
   {
      return Name;
   }


   public Long getSize()
   {
      return Size;
   }

   /**
    * @param Size the Size to set
    */
   public void setSize(Long Size)
   {
      this.Size = Size;
   }

   public String getPath()
   {
      // Always joins with "/" whatever the platform separator: Directory "in" and Filename "a.txt"
      // give "in/a.txt".
      if (Util.isBlank(Directory))
      {
         return Filename;
      }
      else
      {
         return Directory + "/" + Filename;
      }
   }

   public fsFileLockInt getLockData()
   {
      return LockData;
   }

   public void setLockData(fsFileLockInt theLockData)
   {
      this.LockData = theLockData;
   }

   public fsEventData getEventData()
   {
      return EventData;
   }

   public void setEventData(fsEventData theEventData)
   {
      this.EventData = theEventData;
      // The received date moves to the event's date only when the event has a non-blank source id
      // and a date; otherwise, including when null is passed, the earlier value (by default this
      // object's creation time) is kept.
      if (EventData != null && !Util.isBlank(EventData.getEventSourceId()) && EventData.getEventDate() != null)
      {
         EventReceivedDate = EventData.getEventDate();
      }
   }

   public boolean isCompleted()
   {
      return Completed;
   }

   public void setCompleted(boolean theCompleted)
   {
      this.Completed = theCompleted;
      if (EventData != null)
      {
         EventData.setCompleted();
      }
   }

   /**
    * True whenever lock data is attached, whether valid or not.
    */
   public boolean hasLock()
   {
      return LockData != null;
   }

   public boolean hasValidLock()
   {
      boolean rc = false;
      if (this.hasLock())
      {
         rc = this.LockData.isValid();
      }
      return rc;
   }

   public boolean processWithLock()
   {
      boolean rc = false;
      if (LockData != null)
      {
         rc = LockData.implementsLock();
      }
      return rc;
   }

   /**
    * Without lock data, or with lock data whose implementsLock is false, the file may be
    * processed; when it implements locking, the answer is whether the lock is valid.
    */
   public boolean canProcessLockCheck()
   {
      boolean rc = true;

      // If the client supports locks, then lock must exist
      if (processWithLock())
      {
         rc = this.hasValidLock();
      }
      return rc;
   }

   public void releaseLock()
   {
      if (this.LockData != null)
      {
         LockData.release();
         // Clearing the reference makes a second call do nothing and makes hasLock false
         // afterwards.
         LockData = null;
      }
   }

   public int getProcessAttempts()
   {
      return this.ProcessAttempts;
   }

   @SuppressFBWarnings(value="VO_VOLATILE_INCREMENT", justification="Only one thread will ever be processing and increment this.ProcessAttempts")
   public void incrementProcessAttempts()
   {
      this.ProcessAttempts++;
   }

   public fsTransactionMetaData getTransactionMetaData()
   {
      return this.TransactionMetaData;
   }


   public void setTransactionMetaData(fsTransactionMetaData TransactionMetaData)
   {
      this.TransactionMetaData = TransactionMetaData;
   }


   public void setEventReceivedDate(Date theDate)
   {
      EventReceivedDate = theDate;
   }

   public Date getEventReceivedDate()
   {
      return EventReceivedDate;
   }

   /**
    * Returns null rather than an empty map when there is no event data; getAckAPIHeaderValues
    * behaves the same way.
    */
   public Map<String, String> getAPIHeaderValues()
   {
      Map<String, String>rc = null;
      if (this.EventData != null)
      {
         rc = this.EventData.getAPIHeaderValues();
      }
      return rc;
   }

   public boolean isBusinessResponseCode(int theResponseCode)
   {
      boolean rc = false;
      if (EventData != null)
      {
         rc = EventData.isBusinessResponseCode(theResponseCode);
      }
      return rc;
   }

   public void addAPIHeaderValues(String theAPIHeaderValues) throws Exception
   {
      // Expects a comma-separated list of "Name:Value" items such as "X-Id:abc:1,X-Type:csv".
      if (!Util.isBlank(theAPIHeaderValues))
      {
         List<String>list = Util.getList(theAPIHeaderValues, ',');
         for (String h : list)
         {
            if (!Util.isBlank(h))
            {
               // Splits at the first colon, so "X-Id:abc:1" gives name "X-Id" and value "abc:1".
               // An item with no colon or a leading colon is logged as an error and skipped, and
               // the remaining items are still processed.
               int pos = h.indexOf(":");
               if (pos > 0)
               {
                  // Event data is created only once a well-formed item is found, so a list of only
                  // invalid items leaves EventData null.
                  fsEventData eventData = this.getEventData();
                  if (eventData == null)
                  {
                     eventData = new fsEventData();
                     this.setEventData(eventData);
                  }
                  String headerName = h.substring(0, pos);
                  String headerValue = h.substring(pos + 1);
                  // The value is resolved against this file by FileNameTokenResolver before being
                  // stored; any exception it throws propagates and stops the remaining items.
                  headerValue = FileNameTokenResolver.process(headerValue, this);
                  Util_Logger.debug(logger, "Resolved API header value [" + headerName + "] to [" + headerValue + "]");
                  eventData.addAPIHeaderValues(headerName, headerValue);
               }
               else
               {
                  Util_Logger.error(logger, "Detected invalid API header value specification [" + h + "]");
               }
            }
         }
      }
   }

   public Map<String, String> getAckAPIHeaderValues()
   {
      Map<String, String>rc = null;
      if (this.EventData != null)
      {
         rc = this.EventData.getAckAPIHeaderValues();
      }
      return rc;
   }

   /**
    * Parses the same way as addAPIHeaderValues, but stores into the event data's ack header
    * values.
    */
   public void addAckAPIHeaderValues(String theAckAPIHeaderValues) throws Exception
   {
      if (!Util.isBlank(theAckAPIHeaderValues))
      {
         List<String>list = Util.getList(theAckAPIHeaderValues, ',');
         for (String h : list)
         {
            if (!Util.isBlank(h))
            {
               int pos = h.indexOf(":");
               if (pos > 0)
               {
                  fsEventData eventData = this.getEventData();
                  if (eventData == null)
                  {
                     eventData = new fsEventData();
                     this.setEventData(eventData);
                  }
                  String headerName = h.substring(0, pos);
                  String headerValue = h.substring(pos + 1);
                  headerValue = FileNameTokenResolver.process(headerValue, this);
                  Util_Logger.debug(logger, "Resolved Ack API header value [" + headerName + "] to [" + headerValue + "]");
                  eventData.addAckAPIHeaderValues(headerName, headerValue);
               }
               else
               {
                  Util_Logger.error(logger, "Detected invalid Ack API header value specification [" + h + "]");
               }
            }
         }
      }
   }

   /**
    * Creates event data on first use through setEventData, so the received-date rule there also
    * applies.
    */
   public void addEventParameter(String theName, String theValue)
   {
      fsEventData eventData = this.getEventData();
      if (eventData == null)
      {
         eventData = new fsEventData();
         this.setEventData(eventData);
      }
      eventData.addEventParameter(theName, theValue);
   }

   /**
    * Populate file specific event variables with the prefix before the variable
    * names. This allows a single event variable namespace to be aggregated without
    * different variables colliding with each other.
    * @param prefix the prefix put before each variable name
    */
   public void populateFileVariables(String prefix)
   {
      // Populate the event data object with some file data as event variables.
      if (!Util.isBlank(this.getName()))
      {
         // Blank values are skipped, so a file with no extension gets no extension variable; with
         // prefix "in_" the names are in_name, in_extension, in_directory and in_modified_date.
         this.addEventParameter(prefix + "name", this.getName());
      }
      if (!Util.isBlank(this.getExtension()))
      {
         this.addEventParameter(prefix + "extension", this.getExtension());
      }
      if (!Util.isBlank(this.getDirectory()))
      {
         this.addEventParameter(prefix + "directory", this.getDirectory());
      }
      if (this.getModifiedDate() != null)
      {
         // Formatted as 14 digits, year through seconds, with no separators.
         this.addEventParameter(prefix + "modified_date", Util.dateToStr(this.getModifiedDate(), "yyyyMMddHHmmss"));
      }
   }

   public void processFilenameMask(String theFilenameMask)
   {
      // If a filename mask is specified generate the variables from its named groups.
      if (!Util.isBlank(theFilenameMask))
      {
         // Always match case insensitive.
         Pattern pattern = Pattern.compile(theFilenameMask, Pattern.CASE_INSENSITIVE);

         // Derive the variable names from the regex.
         List<String>variables = new ArrayList<String>();
         // Scans the mask's own text for "(?<name>...)" constructs to collect group names in
         // order; this pattern has one capturing group, so the inner loop adds one name per match.
         Pattern p = Pattern.compile("\\(\\?<(.+?)>.*?\\)");
         Matcher matcher = p.matcher(pattern.pattern());
         while (matcher.find())
         {
            for (int i = 1; i <= matcher.groupCount(); i++)
            {
               String group = matcher.group(i);
               variables.add(group);
            }
         }

         // Event data is created even when the filename then fails to match the mask.
         fsEventData eventData = this.getEventData();
         if (eventData == null)
         {
            eventData = new fsEventData();
            this.setEventData(eventData);
         }

         Matcher fileMatcher = pattern.matcher(this.getFilename());
         // matches() needs the whole filename to fit the mask, and CASE_INSENSITIVE lets letters
         // match either case: mask "(?<id>\d+)_(?<kind>[a-z]+)\.csv" on "123_ORDERS.CSV" adds
         // id=123 and kind=ORDERS.
         if (fileMatcher.matches())
         {
            for (String var : variables)
            {
               // A named group that took no part in the match yields null, which is stored as the
               // value.
               String value = fileMatcher.group(var);
               Util_Logger.debug(logger, "Adding variable [" + var + "] = [" + value + "] derived from input filename mask");
               eventData.addEventParameter(var, value);
            }
         }
         else
         {
            Util_Logger.info(logger, "Input file [" + this.getFilename() + "] does not match input filename mask, skipping variable evaluation");
         }
      }
   }
}
