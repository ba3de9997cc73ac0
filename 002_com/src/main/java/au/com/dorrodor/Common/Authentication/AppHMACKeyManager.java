/*
 * Command-line tool that either prints the current web server HMAC key or replaces it with a newly
 * generated one. main accepts exactly one of -s/--show or -c/--cycle, loads the key configuration
 * through the KeyManager singleton, and then reports or updates the key, printing follow-up steps
 * after a cycle. The exit status is 0 only when one of those operations completes; a parse error
 * prints usage and exits with 1.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Java.Util;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

/**
 * Class AppHMACKeyManager
 */
public class AppHMACKeyManager
{
  public static void main(String[] args)
  {
    boolean bSuccess = false;

    try
    {
      // Setup command line options
      Options options = new Options();

      options.addOption("s", "show", false, "Display the web server HMAC key");
      options.addOption("c", "cycle", false, "Cycle the web server HMAC key");
      OptionGroup optionGroup = new OptionGroup();
      optionGroup.addOption(options.getOption("show"));
      optionGroup.addOption(options.getOption("cycle"));
      // Putting both options in a required group makes the parser reject a call with neither
      // option or with both, so exactly one branch below matches.
      optionGroup.setRequired(true);
      options.addOptionGroup(optionGroup);
      
      CommandLineParser parser = new DefaultParser();
      CommandLine cmdLine = null;

      try
      {
        cmdLine = parser.parse(options, args);
      }
      catch (Exception ex)
      {
        System.out.println(ex.getMessage());
        new HelpFormatter().printHelp("AppHMACKeyManager", options);
        // Exiting here means cmdLine is never used while still null.
        System.exit(1);
      }

      // Load current key
      KeyManager keyMgr = KeyManager.getInstance();
      keyMgr.loadKeyConfiguration();

      if (cmdLine.hasOption("show"))
      {
        // Show HMAC key
        String hmacKey = keyMgr.getHMACKey();
        System.out.println("Web server HMAC key is [" + hmacKey + "]" + (keyMgr.getKeyFileLastModifiedDate() != null ? ", Last Modified : " + Util.dateToStr(keyMgr.getKeyFileLastModifiedDate(), "dd/MM/yyyy HH:mm:ss") : ""));
        bSuccess = true;
      }
      else if (cmdLine.hasOption("cycle"))
      {
        // Cycle the keys
        String hmacKey = keyMgr.getHMACKey();
        System.out.println("Current web server HMAC key is [" + hmacKey + "]" + (keyMgr.getKeyFileLastModifiedDate() != null ? ", Last Modified : " + Util.dateToStr(keyMgr.getKeyFileLastModifiedDate(), "dd/MM/yyyy HH:mm:ss") : ""));

        // Only update the HMAC key
        keyMgr.updateHMACKey(KeyManager.generateKey(hmacKey.length() * 4));
        // The key is read again after updateHMACKey. generateKey was given four times the old
        // key's character count, for example 256 for a 64-character key.
        hmacKey = keyMgr.getHMACKey();

        System.out.println("New web server HMAC key is [" + hmacKey + "]");

        // Instructions for completing the key change
        System.out.println();
        System.out.println("Please complete the following actions:");
        System.out.println("1. Restart the application service for the new key to take effect");
        System.out.println("2. Reconfigure any connected pdrMonitor instances with the new key to re-establish communication");
        System.out.println("Keys can also be cycled using script pdrMonitorSourceCycleKey");
        bSuccess = true;
      }
      else
      {
        // With the required option group this branch is not reached, but if it were, it would go
        // to the error path and exit code 1.
        throw new Exception("Selected operation is not yet supported");
      }
    } 
    catch (Exception ex)
    {
      System.err.println("Error in HMAC key manager:" + ex.getMessage());
      ex.printStackTrace();
    }

    System.exit(bSuccess ? 0 : 1);
  }
  
}
