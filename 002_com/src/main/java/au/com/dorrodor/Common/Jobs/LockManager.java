package au.com.dorrodor.Common.Jobs;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Network.DistributedMessagingManager;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coordinates resource locking between processes
 *
 */
public class LockManager {

    private static Logger logger = LoggerFactory.getLogger(LockManager.class);

    public static final String LOCK_ENGINE_INTERNAL = "INTERNAL";
    public static final String LOCK_ENGINE_DISTRIBUTED = "DISTRIBUTED";

    /**
     * This defaults to the in-process engine, so addTask works even if configure is never called.
     */
    private LockEngineInt itsLockEngine = new LockEngineInternal();

    private LockManager() {

    }

    /** Singleton Thread safe holder pattern, using the JMM */
    private static class SingletonHolder {
        private static LockManager instance = new LockManager();
    }

    /** Singleton factory */
    public static LockManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Load the lock manager configuration from properties
     * @param p - properties to load the configuration from
     */
    public static LockManagerConfig loadConfigFromProperties(Properties p) {

        LockManagerConfig config = new LockManagerConfig();
        // The in-process engine is used unless the property names another engine.
        config.LockEngine = Util.getProperty(p, "lock_manager_engine", LOCK_ENGINE_INTERNAL);
        // Priority bumping is on unless the property is present and is anything other than true,
        // ignoring case.
        config.PriorityBumpEnabled = Util.getProperty(p, "lock_manager_priority_bump_enabled", "true").equalsIgnoreCase("true");

        return config;
    }


    /**
     * This replaces the active engine, and any locks held in the old engine are dropped without
     * being released.
     */
    public void configure(LockManagerConfig lmc) throws Exception {

        if (Util.isBlank(lmc.LockEngine)) {
            throw new Exception("Locking engine is not defined in application configuration");
        } else if (lmc.LockEngine.equalsIgnoreCase(LOCK_ENGINE_DISTRIBUTED)) {
            // The distributed engine needs the messaging agent for its CP locks and completion
            // topic, so this fails early instead of at the first lock.
            if (!DistributedMessagingManager.getInstance().isEnabled()) {
                throw new Exception(
                        "Missing configuration for distributed messaging within application configuration file, cannot use distributed locking engine");
            }
            itsLockEngine = new LockEngineDistributed();
        } else if (lmc.LockEngine.equalsIgnoreCase(LOCK_ENGINE_INTERNAL)) {
            itsLockEngine = new LockEngineInternal();
        } else {
            // Any other value, including a misspelling, stops configuration instead of falling
            // back to the in-process engine.
            throw new Exception("Locking engine type " + lmc.LockEngine + " is not supported");
        }

        // The new engine is only used after initialise, which sets bumping and, for the
        // distributed engine, subscribes to completions.
        itsLockEngine.initialise(lmc);

    }

    /**
     * Try to add an object to systems wide set, if the add is successful then the calling thread has excusive locks to the object
     * across all threads across all JVMs when using distributed locking, or across all threads within the JVM when using
     * the in process locking implementation
     *
     * @param theFilename
     *            - String representation of file name to lock.
     * @return - true if successful, false otherwise.
     */
    public boolean addTask(String theFilename) {
        return addTask(theFilename, null);
    }

    /**
     * Try to add an object to systems wide set, if the add is successful then the calling thread has excusive locks to the object
     * across all threads across all JVMs when using distributed locking, or across all threads within the JVM when using
     * the in process locking implementation.
     * <p>
     * Task object is required for complex coordination to be coordinated, and is installed into the system wide set to
     * maintain state.
     *
     * @param theLockEntity
     *            - String representation of entity to lock.
     * @param theTask
     *            - instance of {@link JobTaskInt} to lock.
     * @return - true if successful, false otherwise.
     */
    public boolean addTask(String theLockEntity, JobTaskInt theTask) {
        return itsLockEngine.addTask(theLockEntity, theTask);
    }

    /**
     * Lock management engines need to provide a mechanism to remove a task object from a system wide set. Success implies the
     * calling thread has relinquished its locks
     * across all threads across all JVMs when using distributed locking, or across all threads within the JVM when using
     * the in process locking implementation
     *
     * @param theFilename
     *            - String representation of file name to remove
     *            from lock.
     */
    public void deleteTask(String theFilename) {
        itsLockEngine.deleteTask(theFilename);
    }

    /**
     * For instances of task allocation in a high performance computing or massively parallel processing environment, it is useful
     * to be able to clean up after
     * task engine instances that have perished. This method is to allow this recovery process to occur.
     *
     * @param theThread
     *            - thread whose locks are to be released.
     */
    public void cleanQueue(Thread theThread) {
        itsLockEngine.cleanQueue(theThread);
    }
}
