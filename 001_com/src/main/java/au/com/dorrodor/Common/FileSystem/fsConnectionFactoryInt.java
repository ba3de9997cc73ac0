package au.com.dorrodor.Common.FileSystem;

/**
 * Factory implementation for creating and supplying file system connections. Each factory stores and manages a pool of connections.
 */
public interface fsConnectionFactoryInt
{
	//////////////////////////////////////////////////////////////////////////
	// Operational management methods
	//////////////////////////////////////////////////////////////////////////
	public String getName();
	/**
	 * Implementations may throw when no pool exists for the id. Every borrowed connection should
	 * be passed back to freeConnection.
	 */
	public fsConnectionInt getConnection(String theId);
	public void freeConnection(fsConnectionInt theConnection);
	public void resetPool(String theId);
	public void resetPool();
	public void start();
	public void stop();
	
	/**
	 * Determine whether the connection pool is running.  If the factory is not running, then it will not be possible to borrow connections from the pool.
	 * 
	 * @return true => Factory is running, false => Factory is stopped
	 */
	public boolean getIsRunning();

	/**
	 * Alter whether the factory is running.
	 * 
	 * @param isRunning true => Starting this pool, false => Stopping this pool
	 */
	public void setIsRunning(boolean isRunning);
	
	//////////////////////////////////////////////////////////////////////////
	// active / inactive pools are not the same as running / stopped
	//////////////////////////////////////////////////////////////////////////
	public boolean getIsActive();
	/**
	 * Being active is separate from the running state managed by start and stop.
	 */
	public void setIsActive(boolean isActive);
}
