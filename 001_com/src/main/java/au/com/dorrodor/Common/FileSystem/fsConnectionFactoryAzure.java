/*
 * Singleton factory named "AZURE" that makes a new, unpooled fsConnectionAzure for each request,
 * reading its settings through the shared FilesystemManager.
 */
package au.com.dorrodor.Common.FileSystem;

/**
 * Factory for Azure blob storage access
 */
public class fsConnectionFactoryAzure extends fsConnectionFactoryBase
{
	private fsConnectionFactoryAzure()
	{
		super("AZURE");
	}

	/**
	 * The holder class is initialised on the first getInstance call, so the instance is created
	 * lazily and only once.
	 */
	private static class SingletonHolder
	{
		private static fsConnectionFactoryAzure instance = new fsConnectionFactoryAzure();
	}

	public static fsConnectionFactoryAzure getInstance()
	{
		return SingletonHolder.instance;
	}

	@Override
	public fsConnectionInt getConnection(String theId)
	{
		return new fsConnectionAzure(theId, FilesystemManager.getInstance());
	}
}
