/*
 * Grants exclusive locks on string keys within one JVM, mapping each held key to the thread that
 * took it and, for locks taken with a task, to that task. addTask refuses a held key or a task
 * outranked by a held one, then may flag lower-priority held tasks to bump; deleteTask drops both
 * entries; cleanQueue releases keys held by a named thread. Each public method is synchronized on
 * this instance, then locks the two maps in the same order.
 */
package au.com.dorrodor.Common.Jobs;

import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In process implementation of the {@link LockEngineInt}
 *
 */

public class LockEngineInternal implements LockEngineInt {

    private static Logger logger = LoggerFactory.getLogger(LockEngineInternal.class);

    /**
     * Holds only locks taken with a non-null task, so null-task locks never block others on
     * priority or receive bump signals.
     */
    private volatile Map<String, JobTaskInt> itsTaskObjects = new HashMap<String, JobTaskInt>();

    /**
     * Every held key maps to the thread that acquired it; a key being present here is what makes
     * the lock held.
     */
    private volatile Map<String, Thread> itsLockEntities = new HashMap<String, Thread>();

    /**
     * Stays false until initialise runs, so bump signals are off by default.
     */
    private boolean PriorityBumpEnabled;


    @Override
    @SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC", justification="this method only called at initialisation")
    public void initialise(LockManagerConfig lmc) {
        this.PriorityBumpEnabled = lmc.PriorityBumpEnabled;
    }


    /**
     * Requests for an key to be added to a map in the context of this JVM
     * <p>
     * Ensures that the addition adheres to the concurrency rules.
     *
     * @param theLockEntity
     *            - the key that is to be protected
     * @param theTask
     *            - {@link JobTaskInt} instance for the task
     * @return true if the key was added to the map
     */
    @Override
    @SuppressFBWarnings(value="WMI_WRONG_MAP_ITERATOR", justification="Performance gains of EntrySet iterator are not material")
    public synchronized boolean addTask(String theLockEntity, JobTaskInt theTask) {

        boolean processed = false;

        Util_Logger.debug(logger, "Lock Manager request for exclusive lock on " + theLockEntity);

        synchronized (itsTaskObjects) {
            synchronized (itsLockEntities) {
                // A held key is refused even for the thread that already owns it; there is no
                // re-entry or owner check.
                if (itsLockEntities.get(theLockEntity) == null) {
                    if (theTask == null) {

                        itsLockEntities.put(theLockEntity, Thread.currentThread());
                        processed = true;

                    } else {

                        processed = true;

                        JobTaskInt jti;
                        // Every held task is checked and processed is never set back to true, so
                        // one outranking task is enough to refuse. Example: a held priority 1 task
                        // refuses a priority 2 request (1 < 2), while equal priorities do not
                        // block each other.
                        for (JobTaskInt lockQueueEntity : itsTaskObjects.values()) {
                            jti = lockQueueEntity;
                            // Refuse if an existing active task has a higher
                            // priority (lower value) than the current task.
                            if (jti.getPriority() < theTask.getPriority()) {

                                Util_Logger.debug(logger,
                                        "Lock Manager does not allow a priority " + theTask.getPriority()
                                                + " task (" + theTask.getFilename() + ")" //
                                                + " to start if a priority " + jti.getPriority() + " " //
                                                + "(" + jti.getFilename() + ") task is being processed");
                                processed = false;
                            }
                        }

                        if (processed) {

                            itsLockEntities.put(theLockEntity, Thread.currentThread());
                            itsTaskObjects.put(theLockEntity, theTask);

                            if (PriorityBumpEnabled) {
                                // Now check if there are any currently running
                                // lower priority items.
                                // If so send the bump signal.
                                // If not do nothing
                                for (String keyTask1 : itsTaskObjects.keySet()) {
                                    // Skips the key just inserted, compared ignoring case, so the
                                    // new task never flags itself.
                                    if (!keyTask1.equalsIgnoreCase(theLockEntity)) {
                                        jti = itsTaskObjects.get(keyTask1);

                                        // Example: a new priority 1 task flags a held priority 3
                                        // task to bump; the held task keeps its lock and is only
                                        // flagged.
                                        if (jti.getPriority() > theTask.getPriority()) {
                                            Util_Logger.debug(logger,
                                                    "Lock Manager sending bump signal to low priority task "
                                                            + jti.getFilename());
                                            jti.setIsPriorityBumping(true);
                                        }
                                    }
                                }
                            }

                            // The newly granted task starts allocated, with its bump and
                            // key-violation flags cleared.
                            theTask.setIsAllocated(true);
                            theTask.setIsPriorityBumped(false);
                            theTask.setIsPriorityBumping(false);
                            theTask.setPKViolationDetected(false);
                        }
                    }

                }
            }
        }

        if (processed) {
            Util_Logger.debug(logger, "Lock Manager accepted request for exclusive lock on " + theLockEntity);
        }

        Util_Logger.debug(logger, "Lock Manager contains " + itsLockEntities.size() + " entries");

        return processed;
    }

    /**
     * Removes the key whichever thread asks, without checking ownership; an unknown key only logs.
     * The task's completion state is left untouched.
     */
    @Override
    public synchronized void deleteTask(String theLockEntity) {

        Util_Logger.debug(logger, "Lock Manager release exclusive lock on " + theLockEntity);

        synchronized (itsTaskObjects) {
            synchronized (itsLockEntities) {
                JobTaskInt jti = itsTaskObjects.get(theLockEntity);
                if (jti != null) {
                    // Cleared so the task no longer reports itself allocated once its lock is
                    // gone.
                    jti.setIsAllocated(false);
                }
                itsTaskObjects.remove(theLockEntity);
                itsLockEntities.remove(theLockEntity);
            }
        }
        Util_Logger.debug(logger, "Lock Manager contains " + itsLockEntities.size() + " entries");
    }

    @Override
    @SuppressFBWarnings(value="WMI_WRONG_MAP_ITERATOR", justification="Performance gains of EntrySet iterator are not material")
    public synchronized void cleanQueue(Thread theThread) {

        synchronized (itsTaskObjects) {
            synchronized (itsLockEntities) {

                // Iterate over a copy as deleteTask removes entries from the map
                for (String keyTask2 : new ArrayList<>(itsLockEntities.keySet())) {
                    // Owners are matched by thread name ignoring case, not by identity, so every
                    // key whose thread shares the dead thread's name is released; values are never
                    // null because each put stores the current thread.
                    if (itsLockEntities.get(keyTask2).getName().equalsIgnoreCase(theThread.getName())) {
                        // This nested call re-enters monitors this thread already holds, which
                        // Java allows, so it cannot block itself.
                        deleteTask(keyTask2);
                        Util_Logger.warning(logger, "Removing file " + keyTask2
                                + " from lock manager due to dead thread " + theThread.getName(), null);
                    }
                }
            }
        }

    }
}
