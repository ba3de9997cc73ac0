/*
 * Runs a one-off data check. It starts the application framework with its database and reads the
 * loader properties file. It configures the config manager from that file and fills its cache over
 * a single connection. It then runs the check, optionally limited to a comma-separated list of
 * participant identifiers, and finally shuts the application down.
 */
package au.com.dranedex.Pdr.Loader;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Recovery.pdrDataCheckThread;

import java.sql.Connection;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrLoaderDataCheck {
	private static Logger logger = LoggerFactory.getLogger(
			AppPdrLoaderDataCheck.class);

	public static void main(String[] arg) throws Exception {
		ApplicationManager appManager = ApplicationManager.getInstance();
		appManager.init(pdrLoader.PROPERTIES_FILE,"AppPdrLoaderDataCheck",
				"7.6.2","loader",AppPdrLoaderDataCheck.class,
				appManager.buildStartOptions().startDatabase());

		List<String> participantIdentifiers = null;
		// Only exactly one argument selects identifiers. With none or several, null is passed to
		// performDataCheck.
		if (arg != null && arg.length == 1){
			participantIdentifiers = Util.getList(arg[0], ',');
		}
		Properties props = Util.getPropertiesObject(pdrLoader.PROPERTIES_FILE);

		String mgmtSchema = Util.getProperty(props,"pdr_management_schema","");
		// When pdr_config_provider is absent, the provider defaults to "DATABASE".
		String configProvider = Util.getProperty(props,"pdr_config_provider","DATABASE");
		String configProviderFile = Util.getProperty(props,"pdr_config_provider_file","");
		pdrConfigManager configMgr = pdrConfigManager.getInstance();
		configMgr.setConfigProvider(configProvider, mgmtSchema, configProviderFile);


		Connection conn = null;
		try {
			conn = DbManager.getDbConnection();
			configMgr.reloadCache(conn);
		}
		finally {
			// The connection is released even if reloadCache throws. conn is still null if
			// getDbConnection itself failed.
			DbManager.freeDbConnection(conn);
		}

		pdrDataCheckThread thr = new pdrDataCheckThread();
		thr.performDataCheck(participantIdentifiers);

		// There is no finally here, so an exception from the data check skips shutdown.
		appManager.shutdown();
	}
}
