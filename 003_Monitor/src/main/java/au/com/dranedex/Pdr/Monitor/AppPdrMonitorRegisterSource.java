/*
 * Registers or updates a monitored application, identified by host and port, from the command
 * line. After parsing options it initialises the database, loads the stored configuration through
 * the config manager, and looks for a source with the same host (ignoring case) and port. A new
 * source needs a key and a system; an existing one keeps its values unless key or active are
 * given. The source is checked with validateSource, whose instance id, name and version are copied
 * onto it before saving. Exit code is 0 on success, 1 on bad options or any error.
 */
package au.com.dranedex.Pdr.Monitor;

import au.com.dranedex.Pdr.Monitor.Config.ConfigWrapper;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSourceCheck;
import au.com.dranedex.Util.ApplicationManager;
import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.Util_Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrMonitorRegisterSource {
	
	private static Logger logger = LoggerFactory.getLogger(AppPdrMonitorRegisterSource.class);
	
	public static void main(String[] args) throws Exception {
		Options options = new Options();
		// Host and port are required, so parsing fails without them; key, system and active are
		// optional.
		options.addRequiredOption("h", "host", true, "The host where the application is deployed");
		options.addRequiredOption("p", "port", true, "The port number on which the application API services are exposed");
		options.addOption("k", "key", true, "The API access key");
		options.addOption("s", "system", true, "The system the application is associated with");
		options.addOption("a", "active", true, "Whether the application is set active (true) or inactive (false)");
		
		CommandLineParser parser = new DefaultParser();
		CommandLine cmd = null;
		try {
			cmd = parser.parse(options, args);
		} catch (Exception ex) {
			// A parse failure prints the reason and usage, then exits with 1 before anything is
			// initialised.
			System.out.println(ex.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(AppPdrMonitorRegisterSource.class.getSimpleName(), options);
			System.exit(1);
		}
		
		ApplicationManager appManager = ApplicationManager.getInstance();
		ConfigWrapper config = (ConfigWrapper) appManager.init(AppPdrMonitorRegisterSource.class.getSimpleName(), "1.2.0", AppPdrMonitorRegisterSource.class , pdrMonitor.CONFIGURATION_FILE, ConfigWrapper.class, null, appManager.buildStartOptions().startDatabase());
		
		try {			
			String host = cmd.getOptionValue("host");
			// A non-numeric port throws NumberFormatException, which is caught below and ends with
			// exit code 1.
			int port = Integer.parseInt(cmd.getOptionValue("port"));
			String key = cmd.getOptionValue("key", null);
			String system = cmd.getOptionValue("system", null);
			String active_param = cmd.getOptionValue("active", null);
			// Stays null when active is not given, so an existing flag is left unchanged; any
			// value other than true, yes or y (any case) means inactive.
			Boolean active = null;
			if (!Util.isBlank(active_param)) {
				active = active_param.equalsIgnoreCase("true") || active_param.equalsIgnoreCase("yes") || active_param.equalsIgnoreCase("y");
			}
			
			pdrMonitorConfigManager configMgr = pdrMonitorConfigManager.getInstance();
			// The configuration is set and loaded from the database before getSources is read, so
			// the search sees the stored sources.
			configMgr.setConfig(config, false);
			configMgr.loadFromDatabase();

			boolean isNew = false;
			pdrMonitorSource source = null;
			// There is no break, so if several stored sources match, the last one wins.
			for (pdrMonitorSource _source : configMgr.getSources()) {
				if (_source.Hostname.equalsIgnoreCase(host) && (_source.Port == port)) {
					source = _source;
				}
			}
			if (source == null) {
				source = new pdrMonitorSource();
				source.Hostname = host;
				source.Port = port;
				
				// Key and system are checked only for new sources; a blank value aborts with exit
				// code 1 and nothing is saved.
				if (Util.isBlank(key)) {
					throw new Exception("API key parameter is required for registering a new application");
				}
				source.API_Key = key;
				
				if (Util.isBlank(system)) {
					throw new Exception("System parameter is required for registering a new application");
				}
				source.System_Id = system;
				
				isNew = true;
				Util_Logger.info(logger, "Registering new application on host " + source.Hostname + " on port " + source.Port);
			}
			
			// For an existing source a non-blank key replaces the stored one; for a new source
			// this repeats the assignment above.
			if (!Util.isBlank(key)) source.API_Key = key;
			if (active != null) source.IsActive = Util.booleanToInt(active);
			
			// Validation runs after all edits, so it receives the source with its new key; if it
			// throws, the source is not saved.
			pdrMonitorSourceCheck check = configMgr.validateSource(source);
			source.Instance_Id = check.App.InstanceId;
			source.App_Name = check.App.Name;
			source.App_Version = check.App.Version;
			
			configMgr.saveSource(source);
			
			if (isNew) {
				// pdr_monitor_id is read only after saveSource has run.
				Util_Logger.info(logger, "Registered new application " + source.App_Name + " with PDR_MONITOR_ID " + source.pdr_monitor_id + " at host " + source.Hostname + " on port " + source.Port);
			} else {
				Util_Logger.info(logger, "Updated existing application " + source.App_Name + " registered with PDR_MONITOR_ID " + source.pdr_monitor_id + " at host " + source.Hostname + " on port " + source.Port);
			}
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, "Error registering application to monitor: " + e.getMessage(), e);
			System.exit(1);
		}
		
		System.exit(0);
	}
}
