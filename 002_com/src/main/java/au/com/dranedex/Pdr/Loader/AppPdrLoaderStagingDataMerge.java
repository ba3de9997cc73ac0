/*
 * Runs a one-off merge of staged data from the command line. It initialises the application with
 * database startup, points the configuration manager at the provider named in the properties file,
 * and fills its cache over a borrowed connection. It then runs the batch merge processor,
 * optionally filtered by the first argument, and shuts the application down. The cache is loaded
 * before the processor is created.
 */
package au.com.dranedex.Pdr.Loader;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Processor.pdrLoaderSQLSnowflakeBatchMerge;

import java.sql.Connection;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrLoaderStagingDataMerge
{
	private static Logger logger = LoggerFactory.getLogger(AppPdrLoaderStagingDataMerge.class);

	public static void main(String[] arg) throws Exception
	{
		ApplicationManager AppManager = ApplicationManager.getInstance();
		// Database startup is requested here, before any connection is taken below.
		AppManager.init(pdrLoader.PROPERTIES_FILE, "AppPdrLoaderStagingDataMerge", "7.6.2", "loader",AppPdrLoaderStagingDataMerge.class, AppManager.buildStartOptions().startDatabase());
		
		Properties PropertiesObj = Util.getPropertiesObject(pdrLoader.PROPERTIES_FILE);
		String ManagementSchema = Util.getProperty(PropertiesObj, "pdr_management_schema","");
		// Without the property, configuration comes from "DATABASE".
		String ConfigProvider = Util.getProperty(PropertiesObj, "pdr_config_provider","DATABASE");
		String ConfigProviderFile = Util.getProperty(PropertiesObj, "pdr_config_provider_file","");
		pdrConfigManager.getInstance().setConfigProvider(ConfigProvider, ManagementSchema,ConfigProviderFile);		
		
		Connection con = null;
		// The connection is held only for the cache reload and is freed in finally, even if the
		// reload throws.
		try {
			con = DbManager.getDbConnection();
			pdrConfigManager.getInstance().reloadCache(con);
		} finally {
			DbManager.freeDbConnection(con);
		}
		
		// Create the merge processor
		pdrLoaderSQLSnowflakeBatchMerge proc = new pdrLoaderSQLSnowflakeBatchMerge();
		
		// Attempt to set the pattern to filter on based on the command line argument
		if(arg != null && arg.length > 0) {
			// Only the first argument is used; any others are ignored.
			proc.setPatternFilter(arg[0]);
		}			

		// Merge the data
		proc.execute(null);

		// Reached only if every step above completes, since main rethrows any exception.
		AppManager.shutdown();		
	}
}
