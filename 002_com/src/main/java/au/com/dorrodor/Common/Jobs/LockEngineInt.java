package au.com.dorrodor.Common.Jobs;

/**
 * Provides methods for systems wishing to manage locking of resources across processes
 *
 */

public interface LockEngineInt {

    /**
     * This must be called before addTask; LockManager.configure calls it.
     */
    public void initialise(LockManagerConfig lmc);

    /**
     * Returns false when the entity is already held or a higher-priority task is running; a null
     * task takes only a plain lock.
     */
    public boolean addTask(String theLockEntity, JobTaskInt theTask);

    public void deleteTask(String theLockEntity);

    public void cleanQueue(Thread theThread);
}
