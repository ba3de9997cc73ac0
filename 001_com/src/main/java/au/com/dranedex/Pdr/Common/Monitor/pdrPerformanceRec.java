/*
 * Holds one timed job, serialised under the XStream alias "performance". Its setters keep derived
 * fields in step: Duration, StartDelay, PrioritisationDelay and TransactionRate are recalculated
 * whenever one of their inputs is set. Setting the filename also sets confidentiality, and setting
 * the start date also sets the hour and day of week. Each derivation runs only once its inputs are
 * present, so inputs may be set in any order. Setting an input to null later leaves already
 * derived values as they were.
 */
package au.com.dranedex.Pdr.Common.Monitor;

import au.com.dorrodor.Common.FileSystem.fsTransactionMetaData;
import au.com.dorrodor.Common.Java.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

@XStreamAlias(value="performance")
@SuppressFBWarnings
({
   "EI_EXPOSE_REP", // May expose internal representation by returning reference to mutable object
   "EI_EXPOSE_REP2" // May expose internal representation by incorporating reference to mutable object
})
public class pdrPerformanceRec extends pdrMonitorRec
{
   private String DataSource;
   private String FileId;
   private String Confidentiality;
   private String Filename;
   private String FileExtension;
   private Date StartDate;
   private Date EndDate;
   // Seconds between StartDate and EndDate.
   private double Duration;
   private Integer HourOfDay;
   private String DayOfWeek;
   private String JobType;
   private long JobSize;
   private pdrPerformanceJobSizeUnits JobSizeUnits;
   private Integer NoJobs;
   private Date ContentCreationDate;
   private Date IntervalEndDate;
   // Null until both JobSize and Duration are positive, and never cleared afterwards.
   private Double TransactionRate;
   private String MessageId;
   private String InitMessageId;
   private String ParticipantIdFrom;
   private String ParticipantIdTo;
   private double StartDelay;
   private double PrioritisationDelay;
   private Date EventReceivedDate;
   private String ProcessElementId;
   private String ProcessElementParentId;

   public String getFilename()
   {
      return Filename;
   }

   // A name starting with PUBLIC in any case, e.g. public_report.csv, gives PUBLIC; any other
   // non-null name gives PRIVATE, replacing an earlier value. A null name leaves Confidentiality
   // as it was.
   public void setFilename(String Filename)
   {
      this.Filename = Filename;
      if (Filename!=null)
      {
         if (Filename.toUpperCase().startsWith("PUBLIC"))
            this.Confidentiality = "PUBLIC";
         else
            this.Confidentiality = "PRIVATE";
      }
   }

   private void calculateDuration()
   {
      if ((StartDate!=null)&&(EndDate!=null))
      {
         // Casting to double before subtracting keeps millisecond precision, e.g. an end 2,500 ms
         // after the start gives 2.5. A start after the end gives a negative value, which
         // calculateTransactionRate ignores.
         Duration = (((double)EndDate.getTime()) - StartDate.getTime())/1000;
         calculateTransactionRate();
      }
   }

   private void calculateStartDelay()
   {
      if ((StartDate!=null)&&(ContentCreationDate!=null))
         StartDelay = (((double)StartDate.getTime()) - ContentCreationDate.getTime())/1000;
   }

   private void calculateTransactionRate()
   {
      // Gives JobSize per second in JobSizeUnits, e.g. 5,000 over 2.5 s gives 2000.0.
      if ((JobSize>0)&&(Duration>0))
         TransactionRate = (JobSize/Duration);
   }

   private void calculatePrioritisationDelay()
   {
      if ((StartDate!=null)&&(EventReceivedDate!=null))
         PrioritisationDelay = (((double)StartDate.getTime()) - EventReceivedDate.getTime())/1000;
   }

   public Date getStartDate()
   {
      return StartDate;
   }

   public void setStartDate(Date StartDate)
   {
      this.StartDate = StartDate;
      calculateDuration();
      calculateStartDelay();
      calculatePrioritisationDelay();
      if (this.StartDate!=null)
      {
         // Hour and day are taken only from a non-null start date; a null start keeps the previous
         // values.
         HourOfDay = Integer.parseInt(Util.dateToStr(StartDate,"HH"));
         DayOfWeek = Util.dateToStr(StartDate,"E");
      }
   }

   public Date getEndDate()
   {
      return EndDate;
   }

   public void setEndDate(Date EndDate)
   {
      this.EndDate = EndDate;
      calculateDuration();
   }

   public double getDuration()
   {
      return Duration;
   }

   public double getStartDelay()
   {
      return StartDelay;
   }

   public long getJobSize()
   {
      return JobSize;
   }

   // Recalculates the rate against whatever Duration is current, so the order of the date and size
   // setters does not matter.
   public void setJobSize(long theJobSize)
   {
      JobSize = theJobSize;
      calculateTransactionRate();
   }

   public pdrPerformanceJobSizeUnits getJobSizeUnits()
   {
      return JobSizeUnits;
   }

   public void setJobSizeUnits(pdrPerformanceJobSizeUnits theJobSizeUnits)
   {
      JobSizeUnits = theJobSizeUnits;
   }

   public String getDataSource()
   {
      return DataSource;
   }

   public void setDataSource(String DataSource)
   {
      this.DataSource = DataSource;
   }

   public String getFileExtension()
   {
      return FileExtension;
   }

   public void setFileExtension(String theFileExtension)
   {
      FileExtension = theFileExtension;
   }

   public String getJobType()
   {
      return JobType;
   }

   public void setJobType(String theJobType)
   {
      JobType = theJobType;
   }

   public String getFileId() 
   {
      return FileId;
   }

   public void setFileId(String theFileId) 
   {
      FileId = theFileId;
   }

   // An unset count reads as 0.
   public int getNoJobs()
   {
      return (NoJobs!=null) ? NoJobs : 0;
   }

   public void setNoJobs(int theNoJobs)
   {
      NoJobs = theNoJobs;
   }

   public Date getContentCreationDate()
   {
      return ContentCreationDate;
   }

   public void setContentCreationDate(Date theContentCreationDate)
   {
      this.ContentCreationDate = theContentCreationDate;
      calculateStartDelay();
   }

   public Date getIntervalEndDate()
   {
      return IntervalEndDate;
   }

   public void setIntervalEndDate(Date intervalEndDate)
   {
      IntervalEndDate = intervalEndDate;
   }

   public String getConfidentiality()
   {
      return Confidentiality;
   }

   // Any casing of "public" becomes PUBLIC, and any other non-blank value becomes PRIVATE, e.g.
   // "secret". Blank or null clears the field.
   public void setConfidentiality(String confidentiality)
   {
      if (!Util.isBlank(confidentiality))
         Confidentiality = confidentiality.equalsIgnoreCase("PUBLIC") ? "PUBLIC" : "PRIVATE";
      else
         Confidentiality = null;
   }

   public Double getTransactionRate()
   {
      return TransactionRate;
   }

   public String getMessageId()
   {
      return MessageId;
   }

   public String getInitiatingMessageId()
   {
      return InitMessageId;
   }

   public String getParticipantIdFrom()
   {
      return ParticipantIdFrom;
   }

   public String getParticipantIdTo()
   {
      return ParticipantIdTo;
   }

   // A null argument changes nothing. Otherwise it copies five fields, overwriting any FileId set
   // earlier. It is the only setter for the message and participant ids.
   public void setTransactionMetaData(fsTransactionMetaData theMetaData)
   {
      if (theMetaData!=null)
      {
         ParticipantIdFrom = theMetaData.getParticipantIdFrom();
         ParticipantIdTo = theMetaData.getParticipantIdTo();
         MessageId = theMetaData.getMessageId();
         InitMessageId = theMetaData.getInitiatingMessageId();
         FileId = theMetaData.getFileId();
      }
   }

   public Date getEventReceivedDate()
   {
      return EventReceivedDate;
   }

   public void setEventReceivedDate(Date eventReceivedDate)
   {
      EventReceivedDate = eventReceivedDate;
      calculatePrioritisationDelay();
   }

   public double getPrioritisationDelay()
   {
      return PrioritisationDelay;
   }

   public String getProcessElementId()
   {
      return ProcessElementId;
   }

   public void setProcessElementId(String processElementId)
   {
      this.ProcessElementId = processElementId;
   }

   public String getProcessElementParentId()
   {
      return ProcessElementParentId;
   }

   public void setProcessElementParentId(String processElementParentId)
   {
      this.ProcessElementParentId = processElementParentId;
   }
}
