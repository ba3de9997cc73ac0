package au.com.dranedex.Pdr.Monitor.Config;

import au.com.dranedex.Pdr.Monitor.Collectors.pdrMonitorCollectorManager;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthHMAC;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class stores all dynamic configuration settings which are obtained from the database.
 * 
 * @see pdrMonitorSourceCheck Defines how source data is exchanged after a validation.
 *
 */
public class pdrMonitorConfigManager
{
	/**
	 * Not read by the code shown; loadFromDatabase has no timer of its own.
	 */
	public static final int DATABASE_REFRESH_CYCLE_MINS = 2;
	public static final int DATABASE_SOURCE_FILE_EVENT_UPDATE_MINS = 60;

	private static Logger logger = LoggerFactory.getLogger(pdrMonitorConfigManager.class);
	
	private Map<Integer,pdrMonitorSource> itsSources = new HashMap<Integer,pdrMonitorSource> ();
	private Map<String,pdrMonitorDataInterchangePerfSLA> itsPerfSLAConfig = new HashMap<String,pdrMonitorDataInterchangePerfSLA> ();
	
	/**
	 * Volatile because loadFromDatabase replaces the whole object while other threads call
	 * addPerfFileEvent on it.
	 */
	private volatile PerfFileConfig itsPerfFilesConfig = new PerfFileConfig ();
	
	private Map<String,pdrMonitorLatestDataConfig> itsLatestDataConfig = new HashMap<String,pdrMonitorLatestDataConfig> ();
	
	private Map<String, pdrMonitorSystem> itsSystems = new HashMap<String,pdrMonitorSystem> ();
	
	private ConfigWrapper itsConfig; 
	
	/**
	 * When false, saves do not reload from the database and loads do not restart the collectors.
	 */
	private boolean itsCacheRefreshOnSave = true;
	
	private pdrMonitorConfigManager()
	{
	}

	/**
	 * Gets the current configuration.
	 * 
	 * @return The current configuration.
	 */
	public ConfigWrapper getConfig()
	{
		return this.itsConfig;
	}

	/**
	 * Sets the internal configuration.
	 * 
	 * @param cfg
	 *            The new configuration.
	 */
	public void setConfig(ConfigWrapper cfg)
	{
		this.itsConfig = cfg;
	}

	/**
	 * Sets the internal configuration and specifies if caches should be refreshed on config saves.
	 * 
	 * @param cfg
	 *            The new configuration.
	 * @param cacheRefreshOnSave
	 *            Set to true to reload from the database after saves and restart the collectors on load.
	 */
	public void setConfig(ConfigWrapper cfg, boolean cacheRefreshOnSave)
	{
		this.itsConfig = cfg;
		this.itsCacheRefreshOnSave = cacheRefreshOnSave;
	}

    private static class SingletonHolder
    {
            /**
             * The holder idiom creates the instance lazily and thread-safely on the first
             * getInstance call.
             */
            private static pdrMonitorConfigManager instance = new pdrMonitorConfigManager();
    }

    /**
	 * Gets the singleton instance of the configuration manager.
	 * @return The configuration manager.
	 */
	public static pdrMonitorConfigManager getInstance()
	{
    	return SingletonHolder.instance;
    }

	/**
	 * Loads the all manager data from the database.
	 * @throws ApplicationException 
	 */
	public synchronized void loadFromDatabase() throws ApplicationException
	{
		Connection con = null;

		try
		{
			// Get a handle to the database connection.
			con = DbManager.getDbConnection ();
			
			String sql;
			List<?> table;

			// Get system configuration data.
			sql = "Select * from PDR_MONITOR_SYSTEM";
			table = DbManager.selectObjects (con, pdrMonitorSystem.class,null,"PDR_MONITOR_SYSTEM", sql );

			List<?> tableGrants;
			sql = "Select * from PDR_MONITOR_SYSTEM_GRANTS";
			tableGrants = DbManager.selectObjects (con, pdrMonitorSystemGrants.class,null,"PDR_MONITOR_SYSTEM_GRANTS", sql );

			Map<String, pdrMonitorSystem> newSystems = new HashMap<String,pdrMonitorSystem> ();

			for (pdrMonitorSystem rs : (List<pdrMonitorSystem>)table)
			{
				// Grants are matched to systems by scanning every grant for each system, so the
				// cost is systems times grants.
				for (pdrMonitorSystemGrants g : (List<pdrMonitorSystemGrants>)tableGrants)
				{
					if (g.System_Id.equalsIgnoreCase(rs.System_Id))
						rs.Grants.add(g);
				}
				
				// Keys are upper-cased so getSystem finds them regardless of case.
				newSystems.put(rs.System_Id.toUpperCase (),rs);
			}

			itsSystems = newSystems;

			Util_Logger.info(logger, "Loaded " + itsSystems.size() + " system configurations from database");
			
			// Get the available source data.
			sql = "Select * from PDR_MONITOR_SOURCE";
			table = DbManager.selectObjects (con, pdrMonitorSource.class,null,"PDR_MONITOR_SOURCE", sql );

			Map<Integer, pdrMonitorSource> newSources = new HashMap<Integer, pdrMonitorSource>();

			for (pdrMonitorSource rs : (List<pdrMonitorSource>)table)
				newSources.put(rs.pdr_monitor_id, rs);

			itsSources = newSources;

			Util_Logger.info(logger, "Loaded " + itsSources.size() + " source configurations from database");

			// Get the performance configuration.
			sql = "Select * from PDR_MONITOR_PERFORMANCE_CONFIG";
			table = DbManager.selectObjects (con, pdrMonitorDataInterchangePerfSLA.class,null,"PDR_MONITOR_PERFORMANCE_CONFIG", sql );

			Map<String, pdrMonitorDataInterchangePerfSLA> newPerfSLAConfig = new HashMap<String, pdrMonitorDataInterchangePerfSLA>();

			for (pdrMonitorDataInterchangePerfSLA rs : (List<pdrMonitorDataInterchangePerfSLA>)table)
				newPerfSLAConfig.put(rs.FileId.toUpperCase (), rs);

			itsPerfSLAConfig = newPerfSLAConfig;

			Util_Logger.info(logger, "Loaded " + itsPerfSLAConfig.size() + " performance configurations from database");

			// Get the shared data configuration.
			sql = "Select * from PDR_MONITOR_LATEST_DATA_CNF";
			table = DbManager.selectObjects (con, pdrMonitorLatestDataConfig.class, null, "PDR_MONITOR_LATEST_DATA_CNF", sql );

			Map<String, pdrMonitorLatestDataConfig> newLatestDataConfig = new HashMap<String, pdrMonitorLatestDataConfig>();

			for (pdrMonitorLatestDataConfig rs : (List<pdrMonitorLatestDataConfig>)table)
				newLatestDataConfig.put(rs.DataModelTable.toUpperCase (), rs);

			itsLatestDataConfig = newLatestDataConfig;

			Util_Logger.info(logger, "Loaded " + itsLatestDataConfig.size() + " latest data configurations from database");

			// Write any file to monitor ID mappings that occurred during the current session.
			// These should only be written on (re)start and then afterwards in intervals.
			if (itsPerfFilesConfig.getLastPerfFileEvent ()==null)
			{
				// No events recorded yet, so read the file/monitor mapping configuration
				// from the database.
				sql = "Select * from PDR_MONITOR_PERFORMANCE_FILES";
				table = DbManager.selectObjects (con, pdrMonitorDataInterchangePerfFile.class, null, "PDR_MONITOR_PERFORMANCE_FILES", sql );
	
				PerfFileConfig fileConfig = new PerfFileConfig ();
				
				for (pdrMonitorDataInterchangePerfFile perfMap : (List<pdrMonitorDataInterchangePerfFile>)table)
					fileConfig.addPerfFileEvent (perfMap.pdr_monitor_id,perfMap.FileId,perfMap.LastProcessed);

				itsPerfFilesConfig = fileConfig;
				
				Util_Logger.info(logger, "Loaded " + table.size() + " latest source to file mappings from database" );
			}

			else
			{
				// Check if the file/monitor mapping configuration is due to be
				// written to the database.
				Date lastFileEvent = itsPerfFilesConfig.getLastPerfFileEvent ();
				
				// The write is due 60 minutes after the oldest unsaved event.
				Date lastEvent = Util.dateOffset (lastFileEvent,pdrMonitorConfigManager.DATABASE_SOURCE_FILE_EVENT_UPDATE_MINS,Calendar.MINUTE);
				Date now = new Date ();

				if (now.after (lastEvent))
				{
					// Update the file to registration table with the data in memory.
					try
					{
						List<pdrMonitorDataInterchangePerfFile> d = this.itsPerfFilesConfig.getDatabaseUpdates();
						DbManager.upsertObjects (con, pdrMonitorDataInterchangePerfFile.class, null, "PDR_MONITOR_PERFORMANCE_FILES", d );
						con.commit ();
		
						Util_Logger.info (logger, "Updated " + d.size () + " rows of event data to table PDR_MONITOR_PERFORMANCE_FILES");
						
						// Reset the update counter.
						itsPerfFilesConfig.resetLastPerfFileEvent ();
					}
					
					catch (Exception e)
					{
						Util_Logger.errorNoRaise (logger, "Error writing source to file mappings table PDR_MONITOR_PERFORMANCE_FILES: " + e.getMessage (),e);
					}
				}
			}
			
			// Send the sources to the collector manager.
			if (this.itsCacheRefreshOnSave)
			{
				// Refreshes the connected sources with the latest configuration from the database.
				pdrMonitorCollectorManager collectorManager = pdrMonitorCollectorManager.getInstance ();
				// Collectors restart after every load, including loads triggered by a save.
				collectorManager.startCollectors ();
			}
		}

		catch (Exception e)
		{
			Util_Logger.error(logger, "Error loading monitor source data from database: " + e.getMessage(), e);
		}
		
		finally
		{
			DbManager.freeDbConnection (con);
		}
	}

	public List<pdrMonitorSource> getSources()
	{
		// Returns a copy, so callers may change the list without touching the cache.
		return new ArrayList<pdrMonitorSource> (this.itsSources.values ());
	}
	
	public pdrMonitorSource getSource( int monitorId )
	{
		return this.itsSources.get(monitorId);
	}

	public List<pdrMonitorDataInterchangePerfSLA> getPerfSLAConfig()
	{
		return new ArrayList<pdrMonitorDataInterchangePerfSLA> (this.itsPerfSLAConfig.values ());
	}

	public List<pdrMonitorLatestDataConfig> getLatestDataConfig()
	{
		return new ArrayList<pdrMonitorLatestDataConfig> (this.itsLatestDataConfig.values());
	}
	
	public pdrMonitorDataInterchangePerfSLA getPerfConfig(String fileId)
	{
		if (fileId==null)
			return null;
		
		return this.itsPerfSLAConfig.get (fileId.toUpperCase ());
	}

	public List<pdrMonitorDataInterchangePerfFile> getPerfFile(Integer monitorId)
	{
		if (monitorId==null)
			return null;
		
		if (this.itsPerfFilesConfig==null)
			return null;
		
		return this.itsPerfFilesConfig.getPerfFile (monitorId);
	}
	
	public void addPerfFileEvent(int monitorId,String fileId)
	{
		if (fileId==null)
			return;

		if (this.itsPerfFilesConfig==null)
			return;
		
		this.itsPerfFilesConfig.addPerfFileEvent (monitorId, fileId);
	}
	
	/**
	 * Gets a list of all sources matching the given system, application and instance.
	 * @param systemId System identifier.
	 * @param appName Application name.
	 * @param instanceId Instance identifier.
	 */
	public List<pdrMonitorSource> getSources( String systemId, String appName, String instanceId ) throws Exception
	{
		List<pdrMonitorSource> tmpData = new ArrayList<pdrMonitorSource>();
		
		for (pdrMonitorSource source : this.itsSources.values ())
		if (source.System_Id.equalsIgnoreCase(systemId) &&
			source.App_Name.equalsIgnoreCase(appName) &&
			source.Instance_Id.equalsIgnoreCase(instanceId))
		{
			tmpData.add (source);
		}
		
		if (tmpData.isEmpty ())
			throw new Exception ("Unable to find data source for application " + appName + " instance " + instanceId + " in system " + systemId);
		
		return tmpData;
	}

	/**
	 * Gets the sources matching the given system, application and instance, narrowed to one
	 * installation (monitor ID) when installationId is not null.
	 * @param installationId Monitor ID of one installation, or null for all.
	 */
	public List<pdrMonitorSource> getSources( String systemId, String appName, String instanceId, Integer installationId ) throws Exception
	{
		List<pdrMonitorSource> tmpData = this.getSources (systemId, appName, instanceId);
		
		if (installationId!=null)
		{
			tmpData.removeIf (source -> !installationId.equals (source.pdr_monitor_id));
			if (tmpData.isEmpty ())
				throw new Exception ("Unable to find installation " + installationId + " of application " + appName + " instance " + instanceId + " in system " + systemId);
		}
		
		return tmpData;
	}

	/**
	 * When several sources share the same system, app and instance, the one with the latest
	 * LastActive wins. A source with a null LastActive loses to one that has been active.
	 */
	public pdrMonitorSource getActiveSource( String systemId, String appName, String instanceId ) throws Exception
	{
		pdrMonitorSource possibleResult = null;
		
		for (pdrMonitorSource source : this.itsSources.values ())
		{
			if (source.System_Id.equalsIgnoreCase(systemId) &&
				source.App_Name.equalsIgnoreCase(appName) &&
				source.Instance_Id.equalsIgnoreCase(instanceId))
			{
				if (possibleResult==null)
					possibleResult = source;
				
				else if (source.LastActive != null && (possibleResult.LastActive == null || source.LastActive.after (possibleResult.LastActive)))
					possibleResult = source;
			}
		}
		
		if (possibleResult==null)
			throw new Exception ("Unable to find data source for application " + appName + " instance " + instanceId + " in system " + systemId);
		
		return possibleResult;
	}

	/**
	 * Gets a list of application instances.
	 * @return The list of instances.
	 */
	public List<String> getInstances( String systemId, String appName ) throws Exception
	{
		List<String> tmpData = new ArrayList<String>();
		
		for (pdrMonitorSource source : this.itsSources.values ())
		if (source.System_Id.equalsIgnoreCase(systemId) &&
			source.App_Name.equalsIgnoreCase(appName))
		{
			tmpData.add (source.Instance_Id);
		}
		
		if (tmpData.isEmpty ())
			throw new Exception ("Unable to find instances for application " + appName + " in system " + systemId);
		
		return tmpData;
	}

	/**
	 * Gets all systems loaded from the database.
	 * 
	 * @return List of systems registered with the monitor.
	 */
	public List<pdrMonitorSystem> getSystems()
	{
		if (this.itsSystems==null)
			return new ArrayList<pdrMonitorSystem>();
		else
			return new ArrayList<pdrMonitorSystem> (this.itsSystems.values ());
	}
	
	/**
	 * Gets the specified system descriptor.
	 * @param systemId System identifier.
	 * @throws Exception 
	 */
	public pdrMonitorSystem getSystem (String systemId) throws Exception
	{
		if (this.itsSystems==null)
			throw new Exception("Unable to find any systems registered in application");
		if (this.itsSystems.isEmpty ())
			throw new Exception("Unable to find any systems registered in application");
		
		if (systemId==null) return null;
	
		return this.itsSystems.get (systemId.toUpperCase ());
	}

	/**
	 * Saves permissions for a system.
	 * @param system The system to save.
	 * @throws Exception Thrown on any error.
	 */
	public void saveSystem( pdrMonitorSystem system ) throws Exception
	{
		Connection con = null;

		try
		{
			// Get a connection to the database.
			con = DbManager.getDbConnection ();
			
			// Ensure the system ID is correct in the grant objects.
			if (system.Grants!=null)
			{
				Iterator<?> grants = system.Grants.iterator ();
				while (grants.hasNext ())
					((pdrMonitorSystemGrants) grants.next ()).System_Id = system.System_Id;
			}
			
			// Update/insert the system.
			DbManager.upsertObject (con,pdrMonitorSystem.class,null,"PDR_MONITOR_SYSTEM",system);
			// Only upserts, so grants removed from the list stay in the table.
			DbManager.upsertObjects (con,pdrMonitorSystemGrants.class,null,"PDR_MONITOR_SYSTEM_GRANTS",system.Grants);
			
			con.commit ();
			
			// Set the standard info message.
			Util_Logger.info (logger,"Successfully saved system [" + system.System_Id + "]");

			// If required then update the configuration cache.
			if (this.itsCacheRefreshOnSave)
				this.loadFromDatabase ();
		}
		
		catch (Exception e)
		{
			Util_Logger.error (logger,"Failed to save system: " + e.getMessage (),e);
		}
		
		finally
		{
			DbManager.freeDbConnection(con);
	    }
	}
	
	public synchronized void saveSource(pdrMonitorSource source) throws Exception
	{
		Connection con = null;

		try
		{
			// Get a connection to the database.
			con = DbManager.getDbConnection ();
			
			boolean isInsert = false;
			
			// A null ID marks a new source; the new ID is one more than the largest stored ID, or
			// 1 if none exist. Example: stored IDs 3 and 7 give 8.
			if (source.pdr_monitor_id==null)
			{
				isInsert = true;
				
				// Get a pdr_monitor_id that does not clash with an existing value.
				List<pdrMonitorSource> srcs = DbManager.selectObjects (con, pdrMonitorSource.class,null,"PDR_MONITOR_SOURCE", "Select * from PDR_MONITOR_SOURCE" );
				
				for (pdrMonitorSource existingSrc : srcs)
				{
					if (source.pdr_monitor_id==null)
						source.pdr_monitor_id = existingSrc.pdr_monitor_id+1;
					else
						source.pdr_monitor_id = Math.max (source.pdr_monitor_id, existingSrc.pdr_monitor_id +1);
				}
				
				if (source.pdr_monitor_id == null)
					source.pdr_monitor_id = 1;
			}
			
			if (isInsert)
				DbManager.insertObject (con,pdrMonitorSource.class,null,"PDR_MONITOR_SOURCE",source);
			else
				DbManager.updateObject (con,pdrMonitorSource.class,null,"PDR_MONITOR_SOURCE",source);

			con.commit ();
			
			// Set the standard info message.
			Util_Logger.info (logger,"Successfully saved source [" + 
					source.Hostname + ":" + source.Port + ", " + 
					"app=" + source.App_Name + ", " + 
					"instance=" + source.Instance_Id + "]");

			// If required then update the configuration cache.
			if (this.itsCacheRefreshOnSave)
				this.loadFromDatabase ();
		}
		
		catch (Exception e)
		{
			Util_Logger.error (logger,"Failed to save source: " + e.getMessage (),e);
		}
		
		finally
		{
			DbManager.freeDbConnection(con);
	    }
	}
	
	public synchronized void savePerfConfig(pdrMonitorDataInterchangePerfSLA perfSLA) throws Exception
	{
		Connection con = null;

		try
		{
			// Get a connection to the database.
			con = DbManager.getDbConnection ();

			// Perform the update.
			DbManager.upsertObject (con,pdrMonitorDataInterchangePerfSLA.class,null,"PDR_MONITOR_PERFORMANCE_CONFIG",perfSLA);
			
			con.commit ();
			
			// Set the standard info message.
			Util_Logger.info (logger,"Successfully saved SLA [" + perfSLA.FileId + "], new SLA is " + perfSLA.EndToEndSLA);

			// If required then update the configuration cache.
			if (this.itsCacheRefreshOnSave)
				this.loadFromDatabase ();
		}
		
		catch (Exception e)
		{
			Util_Logger.error (logger,"Failed to save SLA: " + e.getMessage (),e);
		}
		
		finally
		{
			DbManager.freeDbConnection(con);
	    }
	}
	
	public WebClient createWebClient()
	{
		// Assumes setConfig has been called; a null config fails here.
		WebClient wc = new WebClient ()
				.setProxy (itsConfig.Monitor.WebProxyAddress, itsConfig.Monitor.WebProxyPort)
				.setTimeoutConnectionSecs (itsConfig.Monitor.TimeoutConnectionSecs)
				.setTimeoutTransferSecs (itsConfig.Monitor.TimeoutTransferSecs);
		
		wc.setUUID (ApplicationManager.getInstance ().getUUID());
		
		return wc;
	}
	
	public pdrMonitorSourceCheck validateSource (pdrMonitorSource config ) throws Exception
	{
		// First check socket connection to determine if monitor will be able to contact host.
		if (Util.isBlank (config.Hostname))
			throw new Exception ("Hostname parameter is missing");
		
		if (Util.isBlank (config.API_Key))
			throw new Exception ("API_Key parameter is missing");
		
		// The key is only checked for presence and hex form; its length is not.
		if (config.Port<=0)
			throw new Exception ("Port parameter is missing");
		
		if (!Util.isHex (config.API_Key))
			throw new Exception ("API_Key parameter must be a hexadecimal string");
		
		try
		{ 
			// A plain connect and close proves reachability before any HTTP call.
			Socket ts = new Socket(config.Hostname,config.Port); 
			ts.close (); 
		} 

		catch (IOException e)
		{ 
			throw new Exception ("Unable to connect to host/port: " + e.getMessage ());
		}
		
		// Now query the target.
		pdrMonitorConfigManager data = pdrMonitorConfigManager.getInstance ();
		pdrMonitorSourceCheck d = new pdrMonitorSourceCheck ();
		
		StringBuilder url = new StringBuilder ();
		url.append (Util.intToBoolean (config.IsHttps) ? "https://" : "http://");
		url.append (config.Hostname);
		url.append (":");
		url.append (config.Port);
		url.append ("/api/app/about");

		WebClient wc = data.createWebClient ().setAuthProvider (new WebClientAuthHMAC ().setAPIKey (config.API_Key));
		URL webUrl = new URL (url.toString());
		WebHttpResponse rc = wc.doGet(webUrl.toString (), null);
		
		// Only status 200 counts as success; any other code becomes an exception carrying the
		// response body.
		if (rc.ReturnCode == 200)
		{
			// Parse JSON result.
			d = JsonUtilities.fromJson(rc.Body,pdrMonitorSourceCheck.class);

			// Now get properties.
			url = new StringBuilder ();
			url.append (Util.intToBoolean (config.IsHttps) ? "https://" : "http://");
			url.append (config.Hostname);
			url.append (":");
			url.append (config.Port);
			url.append ("/api/app/configuration");

			webUrl = new URL (url.toString());
			rc = wc.doGet(webUrl.toString (), null);

			if (rc.ReturnCode == 200)
			{
				PropItemCollection json = JsonUtilities.fromJson(rc.Body,PropItemCollection.class);

				for (PropItem p : json.properties)
				{
					// The instance ID comes from the configuration endpoint, not the about
					// endpoint, and replaces whatever the about response held. d.App must be
					// non-null here.
					if (p.Name.equalsIgnoreCase("instance_identifier"))
						d.App.InstanceId = p.Value;
				}
			}
			
			else
				throw new Exception (rc.Body);
				
			// Return the collected details.
			return d;
		}
		
		else
			throw new Exception ("Unable to connect to web service, check:\n" +
				"* API key\n" +
				"* Allow port access\n" + 
				"* Time difference between the monitoring host and the target host\n" + rc.Body);

	}
	
}
