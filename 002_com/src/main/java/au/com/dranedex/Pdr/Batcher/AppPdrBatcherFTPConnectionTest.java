/*
 * Tries one connection for each FTP data source known to the connection factory, after starting
 * only the file system manager, and logs each success or failure. Each connection is returned to
 * the pool as soon as it is obtained, and the pool is reset after the loop. The exit status is 1
 * if any data source fails to connect. An optional single argument replaces the default properties
 * file.
 */
package au.com.dranedex.Pdr.Batcher;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryFtp;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a FTP connection tester. Loops through all data sources
 * that reference the pdrBatcher. This tester is valuable when setting
 * up new interface hosts
 * A good test of firewall rules, configuration and the fsConnectionFactoryFtp
 * 
 */
public class AppPdrBatcherFTPConnectionTest
{
	private static Logger logger = LoggerFactory.getLogger(AppPdrBatcherFTPConnectionTest.class);

	@SuppressFBWarnings(value = "SA_LOCAL_SELF_ASSIGNMENT", justification = "Logic for succeeded boolean is correct")
	public static void main(String[] args) throws Exception
	{
		String propertyFile = pdrBatcher.PROPERTIES_FILE;
		// Only exactly one argument is taken as the properties path; no arguments or several keep
		// the default.
		if(args != null && args.length == 1)
			propertyFile = args[0];

		// Initialise application
		ApplicationManager appMgr = ApplicationManager.getInstance();
		appMgr.init(propertyFile, "AppPdrBatcherFTPConnectionTest", "7.6.1", "batcher", AppPdrBatcherFTPConnectionTest.class,
				appMgr.buildStartOptions()
						.startFileSystemManager());

		
		// Starts true and is cleared by any data source that fails, so a run with no data sources
		// exits with 0.
		boolean succeeded = true;

		try
		{
			fsConnectionFactoryFtp factory = fsConnectionFactoryFtp.getInstance();

			for(String dataSourceName : factory.getPoolList())
			{
				try
				{
					// The connection is obtained and freed straight away, which tests the login
					// without holding a connection.
					factory.freeConnection(factory.getConnection(dataSourceName));
					succeeded = succeeded && true;
					Util_Logger.info(logger, "Successfully connected to FTP Server data source [" + dataSourceName
							+ "] using credentials in " + propertyFile);
				}
				catch(Exception e)
				{
					succeeded = false;
					Util_Logger.errorNoRaise(logger, "Error connecting to FTP Server data source [" + dataSourceName + "]: "
							+ e.getMessage(), e);
				}
			}
			factory.resetPool();
		}
		catch(Exception e)
		{
			Util_Logger.errorNoRaise(logger, "Error connecting to FTP Server: " + e.getMessage(), e);
		}
		// The manager is shut down before exit whether or not the connections succeeded.
		appMgr.shutdown();
		System.exit(succeeded ? 0 : 1);
	}
}
