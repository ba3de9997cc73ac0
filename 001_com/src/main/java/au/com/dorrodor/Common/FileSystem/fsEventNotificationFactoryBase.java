package au.com.dorrodor.Common.FileSystem;

/**
 * Holds the provider name under which an event notification factory is registered.
 */
public abstract class fsEventNotificationFactoryBase implements fsEventNotificationFactoryInt
{
	private String itsName;

	/**
	 * Subclasses pass the provider name once; it cannot change afterwards.
	 */
	protected fsEventNotificationFactoryBase(String theName)
	{
		itsName = theName;
	}

	@Override
	public String getName()
	{
		return itsName;
	}
}
