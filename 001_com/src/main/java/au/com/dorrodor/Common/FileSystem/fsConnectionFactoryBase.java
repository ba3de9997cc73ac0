package au.com.dorrodor.Common.FileSystem;

/**
 * Defaults of a connection factory whose connections are made on demand and not pooled: start and
 * stop only set the running state, and a freed connection is disconnected.
 */
public abstract class fsConnectionFactoryBase implements fsConnectionFactoryInt
{
	private String itsName;
	/**
	 * The flags are volatile so a change by one thread is seen by others. They are set
	 * independently of each other.
	 */
	private volatile boolean isRunning = false;
	private volatile boolean isActive = false;

	protected fsConnectionFactoryBase(String theName)
	{
		itsName = theName;
	}

	@Override
	public String getName()
	{
		return itsName;
	}

	@Override
	public void freeConnection(fsConnectionInt theConnection)
	{
		// A null connection is ignored.
		if (theConnection != null)
			theConnection.disconnect();
	}

	@Override
	public void resetPool(String theId)
	{
		// nothing is pooled
	}

	@Override
	public void resetPool()
	{
		// nothing is pooled
	}

	@Override
	public void start()
	{
		setIsRunning(true);
	}

	@Override
	public void stop()
	{
		setIsRunning(false);
	}

	@Override
	public boolean getIsRunning()
	{
		return isRunning;
	}

	@Override
	public void setIsRunning(boolean theIsRunning)
	{
		isRunning = theIsRunning;
	}

	@Override
	public boolean getIsActive()
	{
		return isActive;
	}

	@Override
	public void setIsActive(boolean theIsActive)
	{
		isActive = theIsActive;
	}
}
