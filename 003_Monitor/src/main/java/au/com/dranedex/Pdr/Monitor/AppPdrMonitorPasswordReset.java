/*
 * Sets a user's password from the command line: a username, a password and an optional flag saying
 * the password is given encrypted. With at least two arguments it initialises the database and
 * authentication manager, decrypts the password when the flag is y, yes or true (any case), and
 * passes it to the authentication manager. Bad arguments or any failure exit with -1, success with
 * 0.
 */
package au.com.dranedex.Pdr.Monitor;

import au.com.dranedex.Pdr.Monitor.Config.ConfigWrapper;
import au.com.dranedex.Util.ApplicationManager;
import au.com.dranedex.Util.AuthenticationManager;
import au.com.dranedex.Util.Crypt;
import au.com.dranedex.Util.Util_Logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrMonitorPasswordReset {
	
	private static Logger logger = LoggerFactory.getLogger(AppPdrMonitorPasswordReset.class);
	
	public static void main(String[] args) throws Exception {
		if (args == null) {
			System.err.println("Missing command line parameters: [Username] [Password] [Encrypted, optional, default = N]");
			System.exit(-1);
		} else if (args.length < 2) {
			// With one argument it echoes that argument and then the count before the usage text;
			// with none it prints only the count 0.
			if (args.length > 0) {
				System.err.println(args[0]);
			}
			System.err.println(args.length);
			System.err.println("Invalid command line parameters: [Username] [Password] [Encrypted, optional, default = N]");
			System.exit(-1);
		} else {
			ApplicationManager appManager = ApplicationManager.getInstance();
			ConfigWrapper config = (ConfigWrapper) appManager.init(AppPdrMonitorPasswordReset.class.getSimpleName(), "1.2.0", AppPdrMonitorPasswordReset.class , pdrMonitor.CONFIGURATION_FILE, ConfigWrapper.class, null, appManager.buildStartOptions().startDatabase().startAuthenticationManager());
			
			try {			
				String pwd = args[1];
				// Any other flag value, such as n, keeps the argument exactly as typed.
				if (args.length >= 3) {
					String encrypted = args[2];
					if ((encrypted.equalsIgnoreCase("y")) || (encrypted.equalsIgnoreCase("yes"))|| (encrypted.equalsIgnoreCase("true"))) {
						pwd = Crypt.getInstance().decrypt(args[1]);
					}
				}
				AuthenticationManager authMgr = AuthenticationManager.getInstance();
				authMgr.updatePassword(args[0], pwd);
			} catch (Exception e) {
				// Failures are logged and the process exits with -1.
				Util_Logger.errorNoRaise(logger, "Error updating user password: " + e.getMessage(), e);
				System.exit(-1);
			}
		}
		// Reached only on success, since each error branch exits first.
		System.exit(0);
	}
}
