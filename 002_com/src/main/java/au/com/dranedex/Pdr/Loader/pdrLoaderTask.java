/*
 * Holds the state of one report file the loader takes in: its path and base name fixed at
 * construction, plus flags, ids, priority and a resume line that other loader code reads and sets
 * through accessors as the file is classified, allocated, processed and archived. Most fields are
 * volatile so a change made on one thread is seen on others. The processor is transient and, when
 * attached, is at once asked to derive task parameters from the file; it also decides whether a
 * completion message is sent.
 */
package au.com.dranedex.Pdr.Loader;

import au.com.dorrodor.Common.Jobs.JobTaskInt;
import au.com.dranedex.Pdr.Loader.Processor.pdrLoaderFileInt;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class representing a separately executable activity of the loader.
 *
 * Thread-related attributes are flagged as volatile.
 * */

public class pdrLoaderTask implements JobTaskInt, Serializable {
    private static Logger logger = LoggerFactory.getLogger(pdrLoaderTask.class);
    // Name of file in local storage
    private String itsFilename;
    // Base name of the file.
    private String itsName;
    private volatile String itsReportType;
    private volatile boolean itsIsAllocated;
    private volatile boolean itsSequentialProcess;
    private volatile String itsTransactionTypeOverride;
    private volatile boolean itsIsActive;
    private volatile boolean itsIsComplete;
    private volatile int itsPriority;
    private volatile boolean itsIsPriorityBumping;
    private volatile boolean itsIsPriorityBumped;
    private volatile boolean itsPKViolationDetected;
    // If resuming from partial processing, the line offset we should begin at
    private volatile int itsStartLineNumber;
    /**
     * Key for job locking; starts as the file's base name and can be replaced through
     * setLockEntity.
     */
    private volatile String itsLockEntity;
    /**
     * Holds -1 until an event queue id is assigned.
     */
    private volatile long itsEventQueueId;
    private volatile String itsFileId;
    private volatile String itsConfidentiality;
    /**
     * Set only in the constructor and, unlike most fields, not volatile.
     */
    private boolean itsIsTrickle;
    private volatile long itsEventGroupId;
    private volatile long itsPdrReportId;
    /**
     * Transient, so a task rebuilt from its serialized form has no processor and
     * sendCompletionMessage returns false until one is set again.
     */
    private transient volatile pdrLoaderFileInt itsProcessor;
    // If true, then this file should be moved to the archive after processing
    // is complete. Otherwise, leave it in local storage.
    private volatile boolean itsSaveToArchive;
    // When the loader first saw the file: the task is made as the file is taken from the reports folder
    private final Date itsReceivedDate = new Date();

    public pdrLoaderTask(String filename, boolean isTrickle,
            boolean saveToArchive) throws ApplicationException {
        // File is used only to take the last path element, e.g. /in/reports/a.csv gives itsName
        // a.csv; the file need not exist for that.
        File f = new File(filename);
        itsFilename = filename;
        itsName = f.getName();
        itsIsAllocated = false;
        // Report type stays UNKNOWN and priority 0 until set; fields not assigned here, such as
        // active, transaction type, file id, confidentiality and the event group and report ids,
        // keep Java defaults of false, null or zero.
        itsReportType = "UNKNOWN";
        itsIsComplete = false;
        itsPriority = 0;
        itsIsPriorityBumping = false;
        itsIsPriorityBumped = false;
        itsStartLineNumber = 0;
        itsLockEntity = itsName;
        itsEventQueueId = -1;
        itsIsTrickle = isTrickle;
        itsSaveToArchive = saveToArchive;

    }

    public String getFilename() {
        return itsFilename;
    }

    public String getName() {
        return itsName;
    }

    public String getReportType() {
        return itsReportType;
    }

    public void setReportType(String reportType) {
        itsReportType = reportType;
    }

    public String getTransactionTypeOverride() {
        return itsTransactionTypeOverride;
    }

    public void setTransactionTypeOverride(String transactionType) {
        itsTransactionTypeOverride = transactionType;
    }

    public boolean getIsActive() {
        return itsIsActive;
    }

    public void setIsActive(boolean active) {
        itsIsActive = active;
    }

    public boolean getSequentialProcess() {
        return itsSequentialProcess;
    }

    public void setSequentialProcess(boolean seqMode) {
        itsSequentialProcess = seqMode;
    }

    public String getLockEntity() {
        return itsLockEntity;
    }

    public void setLockEntity(String lockEntity) {
        itsLockEntity = lockEntity;
        Util_Logger.debug(logger, "Lock entity set to " + itsLockEntity
                + " for file " + itsFilename);
    }

    public long getEventQueueId() {
        return itsEventQueueId;
    }

    public void setEventQueueId(long eventId) {
        itsEventQueueId = eventId;
    }

    public long getEventGroupId() {
        return itsEventGroupId;
    }

    public void setEventGroupId(long eventId) {
        itsEventGroupId = eventId;
    }

    public boolean getIsAllocated() {
        return itsIsAllocated;
    }

    public void setIsAllocated(boolean allocated) {
        itsIsAllocated = allocated;
    }

    public boolean getIsComplete() {
        return itsIsComplete;
    }

    public void setIsComplete(boolean completed) {
        itsIsComplete = completed;
    }

    public int getPriority() {
        return itsPriority;
    }

    /**
     * A null priority becomes 1, not the constructor's starting value of 0.
     */
    public void setPriority(Integer priority) {
        if (priority == null)
            itsPriority = 1;
        else
            itsPriority = priority;
    }

    public boolean getIsPriorityBumping() {
        return itsIsPriorityBumping;
    }

    public void setIsPriorityBumping(boolean bumping) {
        itsIsPriorityBumping = bumping;
    }

    public boolean getIsPriorityBumped() {
        return itsIsPriorityBumped;
    }

    public void setIsPriorityBumped(boolean bumped) {
        itsIsPriorityBumped = bumped;
    }

    public void setPKViolationDetected(boolean detected) {
        itsPKViolationDetected = detected;
    }

    public int getStartLineNumber() {
        return itsStartLineNumber;
    }

    public void setStartLineNumber(int lineNo) {
        itsStartLineNumber = lineNo;
    }

    public String getFileId() {
        return itsFileId;
    }

    public void setFileId(String fileId) {
        itsFileId = fileId;
    }

    public String getConfidentiality() {
        return itsConfidentiality;
    }

    public void setConfidentiality(String confidential) {
        itsConfidentiality = confidential;
    }

    public boolean getIsTrickle() {
        return itsIsTrickle;
    }

    public pdrLoaderFileInt getProcessor() {
        return itsProcessor;
    }

    public void setProcessor(pdrLoaderFileInt processor)
            throws ApplicationException {
        // Assigned before deriveTaskParametersFromFile runs, so that call already sees the new
        // processor through getProcessor; a null argument is stored and then throws
        // NullPointerException on the call.
        itsProcessor = processor;
        itsProcessor.deriveTaskParametersFromFile(this);
    }

    /**
     * True only when a processor is attached and its loadsData returns true.
     */
    public boolean sendCompletionMessage() {
        if (itsProcessor == null)
            return false;
        else
            return itsProcessor.loadsData();
    }

    public long getPdrReportId() {
        return itsPdrReportId;
    }

    public void setPdrReportId(long reportId) {
        itsPdrReportId = reportId;
    }

    public boolean getSaveToArchive() {
        return itsSaveToArchive;
    }

    /**
     * Fixed when this task object was built; the field is final, so the same Date instance is
     * returned for the task's whole life.
     */
    public Date getReceivedDate() {
        return itsReceivedDate;
    }

}
