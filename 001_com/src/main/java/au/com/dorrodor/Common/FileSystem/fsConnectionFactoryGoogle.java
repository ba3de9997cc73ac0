/*
 * Singleton factory named "GOOGLE" that makes a new, unpooled fsConnectionGoogle for each request,
 * reading its settings through the shared FilesystemManager.
 */
package au.com.dorrodor.Common.FileSystem;

/**
 * Factory for Google cloud storage access
 */
public class fsConnectionFactoryGoogle extends fsConnectionFactoryBase
{
	private fsConnectionFactoryGoogle()
	{
		super("GOOGLE");
	}

	/**
	 * The holder class is initialised on the first getInstance call, so the instance is created
	 * lazily and only once.
	 */
	private static class SingletonHolder
	{
		private static fsConnectionFactoryGoogle instance = new fsConnectionFactoryGoogle();
	}

	public static fsConnectionFactoryGoogle getInstance()
	{
		return SingletonHolder.instance;
	}

	@Override
	public fsConnectionInt getConnection(String theId)
	{
		return new fsConnectionGoogle(theId, FilesystemManager.getInstance());
	}
}
