/*
 * Creates or updates a system group from the command line and makes sure the configured
 * administrator role has both configure and view grants on it. It parses the options, initialises
 * the database and loads the stored configuration. It then finds the system by id (ignoring case)
 * or creates it, applies the optional active flag, adds or upgrades the admin grant, and saves.
 * Exit code is 0 on success, 1 on bad options or any error.
 */
package au.com.dranedex.Pdr.Monitor;

import au.com.dranedex.Pdr.Monitor.Config.ConfigWrapper;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSystem;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSystemGrants;
import au.com.dranedex.Util.ApplicationManager;
import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.Util_Logger;

import java.util.ArrayList;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrMonitorRegisterSystem {
	
	private static Logger logger = LoggerFactory.getLogger(AppPdrMonitorRegisterSystem.class);
	
	public static void main(String[] args) throws Exception {
		Options options = new Options();
		// Only system is required; a missing value makes parsing fail, which prints usage and
		// exits with 1.
		options.addRequiredOption("s", "system", true, "The system group to create");
		options.addOption("a", "active", true, "Whether the system group is set active (true) or inactive (false)");
		
		CommandLineParser parser = new DefaultParser();
		CommandLine cmd = null;
		try {
			cmd = parser.parse(options, args);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(AppPdrMonitorRegisterSystem.class.getSimpleName(), options);
			System.exit(1);
		}
		
		ApplicationManager appManager = ApplicationManager.getInstance();
		ConfigWrapper config = (ConfigWrapper) appManager.init(AppPdrMonitorRegisterSystem.class.getSimpleName(), "1.2.0", AppPdrMonitorRegisterSystem.class , pdrMonitor.CONFIGURATION_FILE, ConfigWrapper.class, null, appManager.buildStartOptions().startDatabase());
		
		try {			
			String system = cmd.getOptionValue("system");
			String active_param = cmd.getOptionValue("active", null);
			// Null means active was not given, so Is_Active stays as stored; any value other than
			// true, yes or y (any case) sets it inactive.
			Boolean active = null;
			if (!Util.isBlank(active_param)) {
				active = active_param.equalsIgnoreCase("true") || active_param.equalsIgnoreCase("yes") || active_param.equalsIgnoreCase("y");
			}
			
			pdrMonitorConfigManager configMgr = pdrMonitorConfigManager.getInstance();
			configMgr.setConfig(config, false);
			configMgr.loadFromDatabase();

			boolean isNew = false;
			pdrMonitorSystem sys = null;
			// Without a break, the last matching system wins.
			for (pdrMonitorSystem _sys : configMgr.getSystems()) {
				if (_sys.System_Id.equalsIgnoreCase(system)) {
					sys = _sys;
				}
			}
			if (sys == null) {
				sys = new pdrMonitorSystem();
				sys.System_Id = system;
				
				isNew = true;
				Util_Logger.info(logger, "Registering new monitor system " + sys.System_Id);
			}
			
			if (active != null) sys.Is_Active = Util.booleanToInt(active);
			
			// Every grant whose role matches the admin role, ignoring case, is forced to allow
			// configure and view, so a rerun restores a reduced admin grant.
			boolean hasAdminRole = false;
			if (sys.Grants != null) {
				for (pdrMonitorSystemGrants _grant : sys.Grants) {
					if (_grant.Role_Id.equalsIgnoreCase(config.Authentication.AdminRole)) {
						hasAdminRole = true;
						_grant.Can_Configure = Util.booleanToInt(true);
						_grant.Can_View = Util.booleanToInt(true);
					}
				}
			}
			// A new grant is added only when no matching one exists, so repeated runs do not
			// duplicate it; the grants list is created on first use.
			if (!hasAdminRole) {
				pdrMonitorSystemGrants grant = new pdrMonitorSystemGrants();
				grant.System_Id = system;
				grant.Role_Id = config.Authentication.AdminRole;
				grant.Can_Configure = Util.booleanToInt(true);
				grant.Can_View = Util.booleanToInt(true);
				
				if (sys.Grants == null) sys.Grants = new ArrayList<pdrMonitorSystemGrants>();
				sys.Grants.add(grant);
			}
			
			// Saves the system with its grants after all changes; an exception here leads to exit
			// code 1.
			configMgr.saveSystem(sys);
			
			if (isNew) {
				Util_Logger.info(logger, "Registered new monitor system " + sys.System_Id);
			} else {
				Util_Logger.info(logger, "Updated existing monitor system " + sys.System_Id);
			}
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, "Error registering application to monitor: " + e.getMessage(), e);
			System.exit(1);
		}
		
		System.exit(0);
	}
}
