package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class for instances of SQL builders used to build the higher performance SQL insert/update statements
 */
public class pdrLoaderSQLBuilderFactory {
	private static Logger logger = LoggerFactory.getLogger(pdrLoaderSQLBuilderFactory.class);
	
	public static final String BUILDER_DEFAULT = "DEFAULT";
	public static final String BUILDER_MYSQL = "MYSQL";
	public static final String BUILDER_SNOWFLAKE = "SNOWFLAKE";	

	// Registered builder types, the key is the handler name as returned by the ID interface identifier for the builder.
	private Map<String, Class> itsSQLBuilders;
	
	// Name of the builder type to be used if the default builder is to be overridden 
	private String itsBuilderId;

	
	private pdrLoaderSQLBuilderFactory() {
		itsSQLBuilders = new HashMap<String, Class>();

		// Registered SQL builders.  A new implementation MUST be registered for each database that requires an implementation which differs from the standard 
		addBuilder(new pdrLoaderSQLBuilderStandard());
		addBuilder(new pdrLoaderSQLBuilderMySQL());
		addBuilder(new pdrLoaderSQLBuilderSnowflake());
	}
	
	
    // An easy and thread safe implementation is the "Initialization-on-demand holder" described in Bloch's Effective Java.
	private static class SingletonHolder {
	    private static pdrLoaderSQLBuilderFactory instance = new pdrLoaderSQLBuilderFactory();
	}

	public static pdrLoaderSQLBuilderFactory getInstance() {
		return SingletonHolder.instance;
	}


	/**
	 * Configure instance based on configuration parameters
	 */
	public void configure(Properties theProps) {
		itsBuilderId = Util.getProperty(theProps, "sql_builder", null); 

		// if no value is explicitly defined then we attempt to identify the builderID based on the DBHandler class name
		if(Util.isBlank(itsBuilderId)) {
			// Example: a handler class named MySQLDbHandler gives "MYSQL", which selects the MySQL
			// builder.
			itsBuilderId = DbManager.getDbHandler().getClass().getSimpleName().toUpperCase().replaceAll("DBHANDLER","");
		}
	}
	
	public final void addBuilder(pdrLoaderSQLBuilderInt theBuilder) {
		// register the builder class under its upper case ID  
		itsSQLBuilders.put(theBuilder.getID().toUpperCase(), theBuilder.getClass());
	}

	/**
	 *  return the registered handler instance, or the default if no handler is registered
	 */
	public pdrLoaderSQLBuilderInt getHandler() { 
		pdrLoaderSQLBuilderInt handler = null;

		try {
			// A blank ID falls back to BUILDER_DEFAULT, and an unknown ID falls back to the
			// standard builder below.
			Class clazz = itsSQLBuilders.get(Util.isBlank(itsBuilderId, BUILDER_DEFAULT).toUpperCase());
			if(clazz!=null)
				handler = (pdrLoaderSQLBuilderInt)clazz.getDeclaredConstructor().newInstance();
			else {
				handler = new pdrLoaderSQLBuilderStandard();
			} 
		} catch (Exception e) {
			// If construction fails, the error is logged and null is returned.
			Util_Logger.errorNoRaise(logger, "Error getting instance of SQL builder for [" + itsBuilderId + "]: " + e.getMessage(), e);
		}
		
		return handler;
	}
	
}
