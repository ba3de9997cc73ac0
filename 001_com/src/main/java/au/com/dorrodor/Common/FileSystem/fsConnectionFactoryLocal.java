package au.com.dorrodor.Common.FileSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local filesystem factory implementation
 */
public class fsConnectionFactoryLocal extends fsConnectionFactoryBase
{
	private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryLocal.class);

	/**
	 * Private constructor
	 */
	private fsConnectionFactoryLocal()
	{
		super("LOCAL");
	}

	/**
	 * Singleton holder
	 */
	private static class SingletonHolder
	{
		private static fsConnectionFactoryLocal instance = new fsConnectionFactoryLocal();
	}

	/**
	 * Fetch the single instance of this factory.
	 * @return The one and only instance of this singleton local filesystem factory
	 */
	public static fsConnectionFactoryLocal getInstance()
	{
		return SingletonHolder.instance;
	}

	@Override
	public fsConnectionInt getConnection(String theId)
	{
		FilesystemManager fsMgr = FilesystemManager.getInstance();
		// Locking is on unless the setting is something other than "Y", compared without regard to
		// case.
		boolean enableLocking = fsMgr.getConfig(theId + "_enable_locking", "Y").equalsIgnoreCase("Y");
		// A null default means no temporary extension is configured unless one is set.
		String tempFileExtension = fsMgr.getConfig(theId + "_temp_file_extension", null);
		return new fsConnectionLocal(theId, enableLocking, tempFileExtension);
	}
}
