/*
 * Command-line tool that connects over JDBC and runs one SQL script through DbManager.runScript.
 * On a parse error it prints the message and usage and exits with status 1. Properties from an
 * optional variables file are substituted into the URL, user, password and check query, and the
 * same resolver is handed to runScript. The password is decrypted after KeyManager loads its key
 * configuration. An optional SELECT check query skips the script when it returns a row. Any
 * failure in loading, decryption, connection or the run exits with status 1.
 */
package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ConfigurationValueResolver;
import au.com.dorrodor.Common.Application.XProperties;
import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Cryptography.Crypt;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses {@link DbManager} to run database scripts
 */
public class AppDatabaseScriptRunner {

  private static Logger logger = LoggerFactory.getLogger(AppDatabaseScriptRunner.class);

  /**
   * The entry point
   * 
   * @param args command line arguments
   */
  public static void main(String[] args) {

    Options options = new Options();
    options.addRequiredOption("u", "user", true, "The database user");
    options.addRequiredOption("p", "password", true, "The encrypted database password");
    options.addRequiredOption("c", "connection", true, "The JDBC connection URL");
    options.addRequiredOption("s", "script", true, "The SQL script to run");
    options.addRequiredOption("t", "terminator", true, "The terminator for a statement in the script");
    options.addOption("v", "variables", true, "The file containing variables to merge into the query");
    options.addOption("i", "ignore-pk-violations", false, "Flag set to ignore primary key violations");
    options.addOption("d", "debug", false, "Flag set to debug mode");
    options.addOption("n", "not-exists", true,
        "The database SQL check query. If the query returns no rows, the script is run");
    options.addOption("a", "autocommit", true, "Flag set to autocommit mode");

    CommandLineParser parser = new DefaultParser();

    CommandLine line = null;

    try {
      // Missing required options and unknown options both throw here and end in the usage exit
      // below.
      line = parser.parse(options, args);
    } catch (Exception e) {
      System.out.println(e.getMessage());
      new HelpFormatter().printHelp("AppDatabaseScriptRunner", options);
      // Exiting here keeps the code below from reading a null line.
      System.exit(1);
    }

    String user = line.getOptionValue("user");
    String password = line.getOptionValue("password");
    String connectionUrl = line.getOptionValue("connection");
    String script = line.getOptionValue("script", null);
    String terminator = line.getOptionValue("terminator", null);
    String variablesFile = line.getOptionValue("variables", null);
    boolean ignorePkViolations = line.hasOption("ignore-pk-violations");
    boolean debug = line.hasOption("debug");
    // autocommit stays null when the option is absent and is passed on unchanged. Since the option
    // takes a value, "-a true" in any letter case gives true and any other value gives false.
    Boolean autocommit = null;
    if (line.hasOption("autocommit")) {
      autocommit = line.getOptionValue("autocommit", "false").equalsIgnoreCase("true");
    }
    String notExistsQuery = line.getOptionValue("not-exists", null);

    Util_Logger.info(logger, "Starting AppDatabaseScriptRunner with script " + script);

    // Extract variables if variables file provided
    Properties variables = new XProperties();
    try {
      if (!Util.isBlank(variablesFile)) {
        try (FileInputStream stream = new FileInputStream(new File(variablesFile))) {
          variables.load(stream);
        }
      }
    } catch (Exception e) {
      Util_Logger.errorNoRaise(logger, "Error preparing variables : " + e.getMessage(), e);
      System.exit(1);
    }
    ConfigurationValueResolver resolver = null;
    // The resolver exists only when the file gave at least one property; otherwise no substitution
    // happens anywhere, including inside runScript.
    if (!variables.isEmpty()) {
      resolver = new ConfigurationValueResolver() {
        @Override
        public String resolveExternalVariable(String value, int level) {
          // Placeholders are looked up by their raw name; an unknown name yields null from
          // getProperty.
          return variables.getProperty(value);
        }
      };
      // Resolution runs before decryption, so the password option may name a variable that holds
      // the encrypted value.
      connectionUrl = resolver.resolveValue(connectionUrl, false);
      user = resolver.resolveValue(user, false);
      password = resolver.resolveValue(password, false);
    }

    // Decrypt database password
    try {
      // Key configuration has to be loaded before Crypt can decrypt; any failure in either step
      // exits with status 1.
      KeyManager.getInstance().loadKeyConfiguration();
      password = Crypt.getInstance().decrypt(password);
    } catch (Exception e) {
      Util_Logger.errorNoRaise(logger, "Error decrypting database password : " + e.getMessage(), e);
      System.exit(1);
    }

    Util_Logger.info(logger, "Connecting to " + connectionUrl + " with user " + user);
    // try-with-resources closes the connection after the script finishes or fails.
    try (Connection connection = DriverManager.getConnection(connectionUrl, user, password)) {

      boolean shouldRun = true;

      // Run check query (if provided)
      if (!Util.isBlank(notExistsQuery)) {
        // The check must start with "select " after trimming and lower-casing. "  Select * from t"
        // is accepted, but a query starting with WITH, or with a line break after SELECT, is only
        // warned about and the script then runs.
        if (notExistsQuery.trim().toLowerCase().startsWith("select ")) {
          String sql = notExistsQuery;
          if (resolver != null) {
            // With debug on, the query is printed before and after substitution.
            if (debug) {
              System.out.println(sql);
            }
            sql = resolver.resolveValue(notExistsQuery, false);
            if (debug) {
              System.out.println(sql);
            }
          }
          try (Statement statement = connection.createStatement(); ResultSet set = statement.executeQuery(sql);) {
            // A single row is enough to skip the script; the rows themselves are not read.
            if (set.next()) {
              // Check returned rows
              shouldRun = false;
            }
          }
        } else {
          Util_Logger.warning(logger,
              "Invalid check query '" + notExistsQuery + "'. Only select statements are supported");
        }
      }
      // Run script
      if (shouldRun) {
        Util_Logger.info(logger, "Running database script " + script);
        DbManager.runScript(connection, script, terminator, autocommit, ignorePkViolations, resolver, debug);
        Util_Logger.info(logger, "Successfully run database script " + script);
      } else {
        Util_Logger.info(logger, "Detected check query returned rows, skipping database script");
      }
    } catch (Exception e) {
      Util_Logger.errorNoRaise(logger, "Error running database script " + script + " : " + e.getMessage(), e);
      // The nonzero exit status lets the calling process detect the failure.
      System.exit(1);
    }
  }
}
