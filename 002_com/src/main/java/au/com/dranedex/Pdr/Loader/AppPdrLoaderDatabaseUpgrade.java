/*
 * Initialises the application with database start options, runs the inherited processUpgrade with
 * the command-line arguments, then shuts down and exits.
 */
package au.com.dranedex.Pdr.Loader;

import au.com.dorrodor.Common.Database.AppDatabaseUpgrade;
import au.com.dorrodor.Common.Application.ApplicationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrLoaderDatabaseUpgrade extends AppDatabaseUpgrade
{
	private static Logger logger = LoggerFactory.getLogger(AppPdrLoaderDatabaseUpgrade.class);

	public static void main(String[] args) throws Exception
	{
		// Initialise application - auto detect all configuration
		ApplicationManager applicationManager = ApplicationManager.getInstance();
		applicationManager.init(pdrLoader.PROPERTIES_FILE, "AppPdrLoaderDatabaseUpgrade", "7.5.0", "loader", AppPdrLoaderDatabaseUpgrade.class,
				applicationManager.buildStartOptions().startDatabase());

		boolean ok = processUpgrade(args);
		
		// Shutdown the application correctly
		applicationManager.shutdown();
		// Exit status is 0 when processUpgrade returns true and 1 otherwise, so calling scripts
		// can test the result.
		System.exit((ok ? 0 : 1));
	}
}
