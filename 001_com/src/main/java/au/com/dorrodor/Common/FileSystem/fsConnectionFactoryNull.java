package au.com.dorrodor.Common.FileSystem;

/**
 * Factory of the null data source, which discards what is sent to it
 */
public class fsConnectionFactoryNull extends fsConnectionFactoryBase
{
	private fsConnectionFactoryNull()
	{
		super("NULL");
	}

	private static class SingletonHolder
	{
		private static fsConnectionFactoryNull instance = new fsConnectionFactoryNull();
	}

	public static fsConnectionFactoryNull getInstance()
	{
		return SingletonHolder.instance;
	}

	@Override
	public fsConnectionInt getConnection(String theId)
	{
		// Each call makes a new connection, and nothing is kept between calls.
		return new fsConnectionNull(theId);
	}
}
