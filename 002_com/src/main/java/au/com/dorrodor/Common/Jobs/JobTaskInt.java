/*
 * Declares the job state a lock engine reads (name, filename, priority, completion) and the
 * allocation, bump and key-violation flags it sets when granting or releasing locks.
 */
package au.com.dorrodor.Common.Jobs;

/**
 * Provides some common methods that all lockable jobs need.
 */

public interface JobTaskInt {

    String getFilename();

    String getName();

    boolean sendCompletionMessage();

    int getPriority();

    boolean getIsComplete();

    void setIsComplete(boolean isComplete);

    void setIsAllocated(boolean isAllocated);

    void setIsPriorityBumping(boolean isPriorityBumping);

    void setIsPriorityBumped(boolean IsPriorityBumped);

    void setPKViolationDetected(boolean pkViolationDetected);
}
