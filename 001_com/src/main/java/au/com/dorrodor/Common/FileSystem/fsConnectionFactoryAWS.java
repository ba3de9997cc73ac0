/*
 * Singleton factory named "AWS" that makes a new, unpooled fsConnectionAWS for each request,
 * reading its settings through the shared FilesystemManager.
 */
package au.com.dorrodor.Common.FileSystem;

/**
 * Factory for AWS S3 bucket access
 */
public class fsConnectionFactoryAWS extends fsConnectionFactoryBase
{
	private fsConnectionFactoryAWS()
	{
		super("AWS");
	}

	/**
	 * The holder class is initialised on the first getInstance call, so the instance is created
	 * lazily and only once.
	 */
	private static class SingletonHolder
	{
		private static fsConnectionFactoryAWS instance = new fsConnectionFactoryAWS();
	}

	public static fsConnectionFactoryAWS getInstance()
	{
		return SingletonHolder.instance;
	}

	@Override
	public fsConnectionInt getConnection(String theId)
	{
		return new fsConnectionAWS(theId, FilesystemManager.getInstance());
	}
}
