package au.com.dorrodor.Common.Jobs;

import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Network.DistributedMessagingManager;

import com.hazelcast.cp.lock.FencedLock;
import com.hazelcast.internal.util.ThreadUtil;
import com.hazelcast.topic.ITopic;
import com.hazelcast.topic.Message;
import com.hazelcast.topic.MessageListener;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Distributed grid based implementation of the {@link LockEngineInt} using the Hazelcast implementation of the Fenced Lock
 *
 *
 */

public class LockEngineDistributed implements LockEngineInt, MessageListener<JobTaskInt> {

    private static Logger logger = LoggerFactory.getLogger(LockEngineDistributed.class);

    /**
     * Hazelcast distributed topic used to publish local process completion messages so they can be consumed by remote processes
     *
     * @link MessageListener#onMessage(Message)
     */
    public static final String MESSAGE_TOPIC_COMPLETION = "PDR_JOB_COMPLETION_NOTIFICATION";

    /**
     * Keyed by lock entity; an entry exists only while this process holds the fenced lock for that
     * key.
     */
    private volatile Map<String, distributedLock> itsLocks = new ConcurrentHashMap<String, distributedLock>();

    /**
     * Keyed by task name, not lock entity, so that completion messages from other members can be
     * matched to local tasks by name.
     */
    private volatile Map<String, JobTaskInt> itsLocalTasks = new ConcurrentHashMap<String, JobTaskInt>();

    private ITopic<JobTaskInt> itsCompletionMessage;

    private boolean PriorityBumpEnabled;

    @Override
    @SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC", justification="this method only called at initialisation")
    public void initialise(LockManagerConfig lmc) {
        // Every member subscribes to the same topic, so this listener also receives the messages
        // this process publishes itself.
        itsCompletionMessage = DistributedMessagingManager.getInstance().getAgent().getTopic(MESSAGE_TOPIC_COMPLETION);
        itsCompletionMessage.addMessageListener(this);

        this.PriorityBumpEnabled = lmc.PriorityBumpEnabled;
    }


    /**
     * Handles a message published on a topic
     *
     * @param theMessage
     *            - Hazelcast message to process
     */
    @Override
    public void onMessage(Message<JobTaskInt> theMessage) {

        try {
            JobTaskInt messageObject = (JobTaskInt)theMessage.getMessageObject();

            // Messages published by this member are only logged, because the local task was
            // already completed before deleteTask published it.
            if (!theMessage.getPublishingMember().localMember()) {

                Util_Logger.debug(logger, "detected remote process message for file " + messageObject.getName()
                        + " status of " + messageObject.getIsComplete() + " from " + theMessage.getPublishingMember());

                if (messageObject.getIsComplete()) {
                    // A remote completion marks the matching local task complete, so a later
                    // addTask for it is refused.
                    JobTaskInt jti = itsLocalTasks.get(messageObject.getName());
                    if (jti != null) {
                        jti.setIsComplete(true);

                    }

                }
            } else {
                Util_Logger.debug(logger, "detected local process message for file " + messageObject.getName()
                        + " status of " + messageObject.getIsComplete() + " from " + theMessage.getPublishingMember());
            }
        } catch (Exception e) {
            // Failures are logged and swallowed so that one bad message cannot stop the topic
            // listener.
            Util_Logger.warning(logger, "Unable to process job completion message: " + e.getMessage(), e);
        }
    }

    /**
     * Requests for an key on the distributed CP subsystem to be added to a set.
     * <p>
     * Ensures that the addition adheres to the concurrency rules.
     *
     * @param theLockEntity
     *            - the key that is to be protected
     * @param theTask
     *            - {@link JobTaskInt} instance for the task
     * @return true if the key was added to the set
     */
    @Override
    public synchronized boolean addTask(String theLockEntity, JobTaskInt theTask) {

        boolean processed = false;

        Util_Logger.debug(logger, "Lock Manager request for exclusive lock on " + theLockEntity);

        if (theTask != null) {
            itsLocalTasks.putIfAbsent(theTask.getName(), theTask);
        }

        // The priority checks below only see locks held by this process, never tasks that hold
        // locks on other members.
        List<distributedLock> locks = new ArrayList<>(itsLocks.values());

        // A task that is already complete (for example, finished by another member) is refused
        // without trying the lock; a null task skips every priority check.
        processed = (theTask == null || !theTask.getIsComplete());

        if (theTask != null) {

            JobTaskInt itsTask;

            for (distributedLock lock : locks) {
                itsTask = lock.itsTask;
                // Refuse if an existing active task has a higher priority
                // (lower value) than the current task.
                if (itsTask != null) {
                    // Lower value means higher priority: with a running priority 1 task, a
                    // priority 2 request is refused, while a request of equal priority is allowed.
                    if (itsTask.getPriority() < theTask.getPriority()) {
                        Util_Logger.debug(logger,
                                "Lock Manager does not allow a priority " + theTask.getPriority() + " task ("
                                        + theTask.getFilename() + ")" //
                                        + " to start if a priority " + itsTask.getPriority() + " " //
                                        + "(" + itsTask.getFilename() + ") task is being processed");
                        processed = false;
                    }
                }
            }
        }

        if (processed) {

            FencedLock fencedLock = DistributedMessagingManager.getInstance().getAgent().getCPSubsystem()
                    .getLock(theLockEntity);

            // The result now depends only on whether the distributed lock is acquired.
            processed = false;

            // This is non-blocking, so a key held by any other member makes the request return
            // false at once.
            if (fencedLock.tryLock()) {
                processed = true;

                distributedLock newLock = new distributedLock();
                newLock.itsLockEntity = theLockEntity;
                newLock.itsFencedLock = fencedLock;
                newLock.itsTask = theTask;
                newLock.itsThread = Thread.currentThread();

                // The lock is recorded under this thread so that cleanQueue can release it if the
                // thread dies.
                itsLocks.put(theLockEntity, newLock);

                if (theTask != null) {
                    if (PriorityBumpEnabled) {
                        // Now check if there are any currently running lower
                        // priority items.
                        // If so send the bump signal.
                        // If not do nothing
                        JobTaskInt itsTask;
                        // This uses the snapshot taken before the new lock was added, so the new
                        // task is never compared against itself.
                        for (distributedLock lock : locks) {

                            itsTask = lock.itsTask;

                            if (itsTask != null) {
                                // Running priority 3 tasks are bumped by a new priority 1 task;
                                // tasks of equal priority are left alone.
                                if (itsTask.getPriority() > theTask.getPriority()) {
                                    Util_Logger.debug(logger,
                                            "Lock Manager sending bump signal to low priority task "
                                                    + itsTask.getFilename());
                                    itsTask.setIsPriorityBumping(true);
                                }
                            }
                        }
                    }

                    // The flags are reset only after a successful acquisition, so a refused task
                    // keeps its previous state.
                    theTask.setIsAllocated(true);
                    theTask.setIsPriorityBumped(false);
                    theTask.setIsPriorityBumping(false);
                    theTask.setPKViolationDetected(false);
                }
            }

        }

        if (processed) {
            Util_Logger.debug(logger, "Lock Manager accepted request for exclusive lock on " + theLockEntity);
        }

        Util_Logger.debug(logger, "Lock Manager contains " + itsLocks.size() + " entries");

        return processed;
    }

    /**
     * Removes a key on the distributed CP subsystem from a set.
     * <p>
     * Ensures that the removal adheres to the concurrency rules.
     *
     * @param theLockEntity
     */
    @Override
    public void deleteTask(String theLockEntity) {

        Util_Logger.debug(logger, "Lock Manager release exclusive lock on " + theLockEntity);
        // This method is not synchronized and does nothing for a key that this process does not
        // hold.
        distributedLock lock = itsLocks.get(theLockEntity);

        if (lock != null) {
            JobTaskInt itsTask = lock.itsTask;

            if (itsTask != null) {
                itsTask.setIsAllocated(false);

                itsLocalTasks.remove(itsTask.getName());

                // Only a finished task whose own policy allows it is broadcast to other members.
                if (itsTask.getIsComplete() && itsTask.sendCompletionMessage()) {
                    itsCompletionMessage.publish(itsTask);
                }
            }

            // FencedLock requires the unlock to come from the thread that acquired it; cleanQueue
            // runs on another thread and so unlocks under the dead thread's id.
            lock.itsFencedLock.unlock();
            itsLocks.remove(theLockEntity);
            Util_Logger.debug(logger, "Lock Manager contains " + itsLocks.size() + " entries");
        }
    }

    @Override
    public void cleanQueue(Thread theThread) {

        // Iterating over a copy avoids walking the map while deleteTask removes entries from it.
        List<distributedLock> locks = new ArrayList<>(itsLocks.values());

        Thread itsThread;
        for (distributedLock lock : locks) {
            itsThread = lock.itsThread;
            if (itsThread != null) {
                // Threads are matched by name, ignoring case, so any live thread with the same
                // name also loses its locks.
                if (itsThread.getName().equalsIgnoreCase(theThread.getName())) {
                    ThreadUtil.setThreadId(itsThread.getId());
                    try {
                        deleteTask(lock.itsLockEntity);
                    } finally {
                        ThreadUtil.removeThreadId();
                    }
                    Util_Logger.warning(logger,
                            "Removing lock " + lock.itsLockEntity + " from lock manager due to dead thread "
                                    + theThread.getName());
                }
            }
        }
    }
}
