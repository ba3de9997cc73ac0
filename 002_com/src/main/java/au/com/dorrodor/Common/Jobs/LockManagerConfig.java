package au.com.dorrodor.Common.Jobs;

/**
 * Configuration passed to the {@link LockManager}
 *
 */

public class LockManagerConfig {

    /**
     * This must be INTERNAL or DISTRIBUTED, ignoring case; a blank or other value makes configure
     * throw.
     */
    public String LockEngine;
    public boolean PriorityBumpEnabled;
}
