package au.com.dranedex.Pdr.Loader.Config;

import au.com.dranedex.Pdr.Loader.RowFilters.pdrRowFilterInt;
import au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxInt;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton class to Access report configuration metadata
 * 
 * Configuration can be loaded from either the database or XML files
 */

public class pdrConfigManager
{

	/**
	 * Shared by every caller, because the manager is a single instance per class loader.
	 */
	private static Logger logger = LoggerFactory.getLogger(pdrConfigManager.class);
	public static final String PROVIDER_DATABASE   = "DATABASE";
	public static final String PROVIDER_XML   = "XML";
	
	/**
	 * Replaced as a whole on each reload, so a reader holding the old snapshot keeps a consistent
	 * view. Lazy inserts lock on the snapshot itself.
	 */
	private pdrConfig itsConfig = new pdrConfig();;
	private Date itsLastUpdated;
	/**
	 * Starts expired so the first check forces a load. Volatile so a flag set by one thread is
	 * seen by the others without locking.
	 */
	private volatile boolean itsCacheExpired = true;
	
	private String itsDefaultManagementSchema;
	/**
	 * The database provider is the default until setConfigProvider picks another one.
	 */
	private pdrConfigProviderInt itsConfigProvider=new pdrConfigProviderDB();
	
	
		
    //Private constructor to avoid external instantiation
	private pdrConfigManager()
    { 
		
    }

    //Wrapped singleton using holder class
    private static class SingletonHolder
    {
        /**
         * The holder class is initialised only on first use, and the JVM makes that initialisation
         * thread-safe without explicit locking.
         */
        private static pdrConfigManager instance = new pdrConfigManager();
    }
 
    //Provides the static instance of this class
    public static pdrConfigManager getInstance() 
    {
		return SingletonHolder.instance;
    }
    
	public String getDefaultManagementSchema()
	{
		return itsDefaultManagementSchema;
	}

	/**
	 * The schema is stored before the provider name is checked, so it is kept even when the method
	 * throws. The name is matched ignoring case.
	 */
	public void setConfigProvider(String providerName, String defaultManagementSchema,String driverLocation) throws Exception
	{
		itsDefaultManagementSchema = defaultManagementSchema;
		if (Util.isBlank(providerName))
			throw new Exception("Configuration provider property not supplied, check pdr_config_provider property");
		if (providerName.equalsIgnoreCase(pdrConfigManager.PROVIDER_DATABASE))
		{
			itsConfigProvider=new pdrConfigProviderDB();
		}
		else if (providerName.equalsIgnoreCase(pdrConfigManager.PROVIDER_XML))
		{
			itsConfigProvider=new pdrConfigProviderXML();
		}
		else
		{
			throw new Exception("Unknown configuration provider property ("+providerName+") supplied, check pdr_config_provider property");
		}
		// Runs only once a provider has been chosen, so an unknown or blank name never reaches the
		// old provider.
		itsConfigProvider.setDefaultManagementSchema(defaultManagementSchema,driverLocation);
	}
	
	public boolean getCacheExpired()
	{
		return itsCacheExpired;
	}

	public void setCacheExpired(boolean cacheExpired)
	{
		itsCacheExpired = cacheExpired;
	}

	//Read config table data into memory so we do not need to keep hitting the DB
	//The data can then be accessed by other methods in this class
	public void reloadCache(Connection connection)
	{
		// A null result leaves the current snapshot and the expired flag unchanged, so the next
		// check will try to load again.
		pdrConfig newConfig = itsConfigProvider.loadConfig(connection, DbManager.getDbHandler());
		if (newConfig!=null)
		{
		    //Load column transform for any column mappings
		    Collection<Map<String,pdrReportRecord>> mapRecordC = newConfig.getReportRecordConfig().values();
		    // Transforms are resolved before the snapshot is published, so readers never see
		    // mappings whose transform is still unset. A failure sets that one transform to null
		    // and the load carries on.
		    for(Map<String,pdrReportRecord> recordM : mapRecordC)
		    {
		        Iterator<pdrReportRecord> recordItr = recordM.values().iterator();
		        while (recordItr.hasNext())
		        {
	                pdrReportRecord record = recordItr.next();
	                List<pdrReportRecordMapping> mappingL = record.getColumnMapping();
	                for (pdrReportRecordMapping mapping : mappingL)
	                {
	                    if (!Util.isBlank(mapping.getTransformType()))
	                    {
	                        try
	                        {
        	                    // Uses the new snapshot, not itsConfig, because the transform
        	                    // definitions must come from the same load as the mappings.
        	                    pdrFieldTxInt transform = this.getColumnTransform(newConfig, mapping.getTransformType());
        	                    transform.setParam1(mapping.getTransformParam1());
        	                    mapping.setTransform(transform);
	                        }
	                        catch (Exception e)
	                        {   //Leave the transform unset on failure
	                            Util_Logger.warning(logger, "Unable to load column transform: "+e.getMessage(), e);
	                            mapping.setTransform(null);
	                        }
	                    }
	                }
                }
		    }
		    
		    //Force required settings on load
		    //All REPORT_TYPE_CONFIG for SYSTEM reports should be active
            Collection<pdrReportTypeConfig> reportc = newConfig.getReportTypeConfig().values();
            // Report types for the SYSTEM market, matched ignoring case, are always forced active
            // whatever the stored value says.
            for(pdrReportTypeConfig rtc : reportc)
            {
                if (!Util.isBlank(rtc.getMarket()) && rtc.getMarket().equalsIgnoreCase("SYSTEM"))
                {
                    if (!rtc.getIsActive())
                    {
                        //Must be active to process
                        Util_Logger.warning(logger, "Detected SYSTEM report type set inactive, forcing report "+rtc.getReportType()+" active");
                        rtc.setIsActive(true);
                    }
                }
            }
		    
            //All REPORT_RECORD for *.PDR_* should be active
            Collection<Map<String,pdrReportRecord>> recordc = newConfig.getReportRecordConfig().values();
            for(Map<String,pdrReportRecord> recordm : recordc)
            {
                for(pdrReportRecord record : recordm.values())
                {
                    // Records loading to a table whose name starts with PDR_, in any case, are
                    // always forced active.
                    if (!record.getIsActive() && !Util.isBlank(record.getDestinationTable()) && record.getDestinationTable().toUpperCase().startsWith("PDR_"))
                    {
                        //Must be active to process
                        Util_Logger.warning(logger, "Detected SYSTEM report record set inactive, forcing ("+record.getReportName()+","+record.getReportSubType()+","+
                                record.getVersion()+") loading to table "+record.getDestinationTable()+" to active");
                        record.setIsActive(true);
                    }
                }
            }
            
            //Active REPORT_RECORD entries should not load to the default <NEW> table
            for(Map<String,pdrReportRecord> recordm : recordc)
            {
                // Runs after the PDR_ pass, so a PDR_ table can never be <NEW> and the two rules
                // cannot clash. Any record still loading to <NEW> is forced inactive.
                for(pdrReportRecord record : recordm.values())
                {
                    if (record.getIsActive() && !Util.isBlank(record.getDestinationTable()) && record.getDestinationTable().toUpperCase().equalsIgnoreCase("<NEW>"))
                    {
                        //Default records must be inactive
                        Util_Logger.warning(logger, "Detected default report record with destination table <NEW> set active, forcing ("+record.getReportName()+","+record.getReportSubType()+","+
                                record.getVersion()+") to inactive");
                        record.setIsActive(false);
                    }
                }
            }
            
            //All linked REPORT_RECORD with IS_NEW set should set the parent REPORT_TYPE_CONFIG IS_NEW
            for(Map<String,pdrReportRecord> recordm : recordc)
            {
                for(pdrReportRecord record : recordm.values())
                {
                    // Marks the parent report type as new by matching the record's key against the
                    // audit rows. A type with no audit row, or missing from the type map, is left
                    // as it is.
                    if (record.getIsNew())
                    {
                        //Find the report type this record refers to
                        String key = buildReportRecordKey(record.getReportName(), record.getReportSubType(), record.getVersion());
                        Collection<pdrReportAuditSummary> auditS = newConfig.getReportAuditSummary().values();
                        for(pdrReportAuditSummary audit : auditS)
                        {
                            String auditKey = buildReportRecordKey(audit.report_name, audit.report_sub_type, audit.version);
                            if (key.equalsIgnoreCase(auditKey))
                            {
                                pdrReportTypeConfig rtconfig = newConfig.getReportTypeConfig().get(audit.report_type);
                                if (rtconfig!=null)
                                    rtconfig.setIsNew(true);
                            }
                        }
                    }
                }
            }
		    
		    // Keeps the old snapshot only so changes can be logged. The swap is a single reference
		    // assignment.
		    pdrConfig oldConfig = itsConfig;
		    itsConfig = newConfig;
			itsLastUpdated = new Date();
			//Debug to view data loaded into cache
			if (logger.isDebugEnabled())
			{
			    Util_Logger.debug(logger, "Loaded "+itsConfig.getMarketConfig().size()+" records from PDR_MARKET_CONFIG into data cache");
			    Util_Logger.debug(logger, "Loaded "+itsConfig.getReportTypeConfig().size()+" records from PDR_REPORT_TYPE_CONFIG into data cache");			
			    Util_Logger.debug(logger, "Loaded "+itsConfig.getReportRecordConfig().size()+" records from PDR_REPORT_RECORDS into data cache");
			    Util_Logger.debug(logger, "Loaded "+itsConfig.getColumnTransforms().size()+" records from PDR_REPORT_TRANSFORMS into data cache");
			    Util_Logger.debug(logger, "Loaded "+itsConfig.getRowFilter().size()+" records from PDR_REPORT_ROW_FILTERS into data cache");			
			    Util_Logger.debug(logger, "Loaded "+itsConfig.getReportAuditSummary().size()+" records from PDR_REPORT_AUDIT_SUMMARY into data cache");			
			}
			else
			{
			    Util_Logger.info(logger, "Loaded mapping configuration data from "+itsConfigProvider.getId());
			}		
			// Cleared only after the new snapshot is published, so a reader that sees the flag
			// cleared also sees the new snapshot.
			itsCacheExpired = false;
			
			
			//Compare against the previous configuration to report changes
			if (oldConfig!=null)
			{
			    //Check all report type configuration
			    Collection<pdrReportTypeConfig> rtcA = newConfig.getReportTypeConfig().values();
			    // Only the active flag is compared. Report types that were added or removed are
			    // not reported.
			    for(pdrReportTypeConfig reportTypeM : rtcA)
			    {
			        pdrReportTypeConfig oldReportTypeM = oldConfig.getReportTypeConfig().get(reportTypeM.getReportType());
                    //Any changes?
                    if (oldReportTypeM!=null && reportTypeM.getIsActive()!=oldReportTypeM.getIsActive())
                    {
                        Util_Logger.info(logger, "Detected config change: report ["+reportTypeM.getReportType()+"] changed from "+
                                (oldReportTypeM.getIsActive() ? "ACTIVE" : "INACTIVE") + " to "+
                                (reportTypeM.getIsActive() ? "ACTIVE" : "INACTIVE"));
                    }
			    }
            
	            //Check all report configuration
			    Collection<Map<String,pdrReportRecord>> reportcC = newConfig.getReportRecordConfig().values();
	            for(Map<String,pdrReportRecord> reportcM : reportcC)
			    {
	               for(pdrReportRecord report : reportcM.values())
	                {
	                    if (!Util.isBlank(report.getDestinationTable()))
	                    {
	                        //Build the cache key
	                        String key = report.getReportName()+":"+Util.isBlank(report.getReportSubType(),"NULL")+":"+report.getVersion();
	                        Map<String,pdrReportRecord> oldReportcM = oldConfig.getReportRecordConfig().get(key);
	                        if (oldReportcM!=null)
	                        {
	                            for(pdrReportRecord oldreport : oldReportcM.values())
	                            {
	                                // Old and new records are paired by key and then by
	                                // destination table, ignoring case.
	                                if (!Util.isBlank(oldreport.getDestinationTable()) && report.getDestinationTable().equalsIgnoreCase(oldreport.getDestinationTable()))
	                                {
	                                    //Any changes?
	                                    if (report.getIsActive()!=oldreport.getIsActive())
	                                    {
	                                        Util_Logger.info(logger, "Detected config change: report record ["+key+"] loading to table "+report.getDestinationTable()+" changed from "+
	                                                (oldreport.getIsActive() ? "ACTIVE" : "INACTIVE") + " to "+
	                                                (report.getIsActive() ? "ACTIVE" : "INACTIVE"));
	                                    }
	                                }
	                            }
	                        }
	                    }
                    }
			    }
            }
		}
		else
		{
		    Util_Logger.warning(logger, "Error loading mapping configuration from "+itsConfigProvider.getId());
		}
	}


	//Create default properties for a report type
	private synchronized pdrReportTypeConfig createReportTypeConfigDefault(String reportType)
	{
		pdrReportTypeConfig config = new pdrReportTypeConfig();
		config.setReportType(reportType);
		config.setIsActive(true);
		config.setSequentialProcess(false);
		
		//Flag the default configuration as new
		config.setIsNew(true);
		
		//Save the default to the datastore
		try
		{
			itsConfigProvider.saveReportTypeConfig(config);
		}
		catch (Exception e)
		{
			Util_Logger.warning(logger, "Error creating default entry in PDR_REPORT_TYPE_CONFIG: "+e.getMessage(), e);
		}
		
		return config;
	}
	
	//Save the report type properties
	public void saveReportTypeConfig(pdrReportTypeConfig config) throws ApplicationException
	{
	    //A saved configuration is no longer new
	    config.setIsNew(false);
	    itsConfigProvider.saveReportTypeConfig(config);
	}
	
	//Save the report record
	public void saveReportRecordConfig(String iRequestManagementSchem, pdrReportRecord config) throws ApplicationException
	{
	    //A saved configuration is no longer new unless it still loads to the default <NEW> table
	    if (!Util.noNull(config.getDestinationTable()).equalsIgnoreCase("<NEW>"))
	        config.setIsNew(false);
        itsConfigProvider.saveReportRecord(iRequestManagementSchem, config);
	}

	
	public pdrConfig getConfig()
	{
		return itsConfig;
	}
	

	public pdrReportTypeConfig getReportTypeConfig(String reportType)
	{
		pdrReportTypeConfig config = null;

		//Find the right entry in the cache
		config = itsConfig.getReportTypeConfig().get(reportType);
		if (config==null)
		{
			//If we cannot find it, create and cache a default configuration
		    Util_Logger.warning(logger, "Error extracting report type properties from data cache for "+reportType);
		    config = createReportTypeConfigDefault(reportType);
		    synchronized (itsConfig)
		    {
		        itsConfig.getReportTypeConfig().put(reportType, config);
		    }
		}
		
		return config;
	}
	
	public pdrRowFilterInt getRowFilter(String filterName) throws ApplicationException
	{
		pdrRowFilterInt filter = null;
		
		//Find the row filter by name
		pdrReportRowFilter rowfilter = itsConfig.getRowFilter().get(filterName.toUpperCase().trim());
		if (rowfilter==null)
		{
		    Util_Logger.error(logger, "Error extracting row filter from data cache for "+filterName);
		}
		else
		{
		    //Instantiate class object
		    try
		    {
		        filter = (pdrRowFilterInt) rowfilter.getJavaClass().getDeclaredConstructor().newInstance();
		    }
		    catch (Exception e)
		    {
		        Util_Logger.error(logger, "Error getting row filter instance for type: "+e.getMessage(), e);
		    }
		}
		
		return filter;
	}
	
	private pdrFieldTxInt getColumnTransform(pdrConfig config, String transformName) throws ApplicationException
	{
		pdrFieldTxInt transform = null;
		
		//Find the transform for the column by name
		pdrReportColumnTransform columntransform = config.getColumnTransforms().get(transformName);
		if (columntransform==null)
		{
		    Util_Logger.error(logger, "Error extracting column transform from data cache for "+transformName);
		}
		else
		{
		    //Instantiate class object
		    try
		    {
		        transform = (pdrFieldTxInt) columntransform.getJavaClass().getDeclaredConstructor().newInstance();
		    }
		    catch (Exception e)
		    {
		        Util_Logger.error(logger, "Error getting column transform instance for type: "+e.getMessage(), e);
		    }
		}
		
		return transform;
	}
	
	public pdrFieldTxInt getColumnTransform(String transformName) throws ApplicationException
	{
	    return getColumnTransform(itsConfig, transformName);
	}
	
	//Create default properties for a report record
    private synchronized pdrReportRecord createReportRecordDefault(String managementSchema, String reportName, String reportSubType, int version, String destSchema)
    {
		pdrReportRecord config = new pdrReportRecord();
		config.setReportName(reportName);
		config.setReportSubType(Util.isBlank(reportSubType, "NULL"));
		config.setVersion(version);
		config.setTransactionType("INSERT");
		// Defaults start inactive and point at the placeholder table <NEW>, so nothing is loaded
		// until a user configures the record.
		config.setIsActive(false);
		config.setDestinationSchema(destSchema);
		config.setDestinationTable("<NEW>"); 
		
		//Flag the default configuration as new
		config.setIsNew(true);
		
		return config;
	}
    
    //Build report records map key
    public String buildReportRecordKey(String report_name, String report_sub_type, int version)
    {
        // A blank subtype becomes "NULL", so null and "" give the same key, e.g. ("X", null, 2)
        // gives "X:NULL:2".
        return report_name+":"+Util.isBlank(report_sub_type,"NULL")+":"+version;
    }

	//Prepare the properties for the report record
	public Map<String, pdrReportRecord> getReportRecord(String managementSchema, String reportName, String reportSubType, int version, String destSchema)
	{
	    return getReportRecord(managementSchema, reportName, reportSubType, version, destSchema, true);
	}
	
	public Map<String, pdrReportRecord> getReportRecord(String managementSchema, String reportName, String reportSubType, int version, String destSchema, boolean allowCreate)
	{
	    Map<String, pdrReportRecord> recordm = null;
		pdrReportRecord record = null;
		
		//Build the cache key
		String key = buildReportRecordKey(reportName, reportSubType, version);
		
		//Find the right entry in the cache
		recordm = itsConfig.getReportRecordConfig().get(key);
		if (recordm==null && allowCreate)
		{
			//If we cannot find it, look for an earlier version to roll forward, otherwise create a default
			
			//Does an earlier version exist?
			pdrReportRecord oldConfig = null;
			String oldKey = null;
			// Walks back from the previous version to version 1 and stops at the first one found.
			// For version 1 or less the loop does not run, so a default is created.
			for (int i=version-1; (oldConfig==null && i>0); i--)
			{
			    //Build the key for the earlier version
                oldKey = buildReportRecordKey(reportName, reportSubType, i);
				Map<String,pdrReportRecord> temp = itsConfig.getReportRecordConfig().get(oldKey);
				if (temp!=null && temp.size()>0)
				{
					//Take the first one
					oldConfig = temp.values().iterator().next(); 
				}
			}
			
			pdrReportRecord newrecord = null;
			if (oldConfig!=null)
			{
				//We managed to backtrack to a valid version to copy properties from so return those instead
			    Util_Logger.warning(logger,"Error extracting report record properties from data cache for "+key+", rolling forward previous configuration for "+oldKey);
				//Deep clone the old record
			    newrecord = (pdrReportRecord) ObjectUtilities.deepClone(oldConfig);
			    // The clone gets the requested version number and is marked new.
			    newrecord.setVersion(version);
			    
			    //Flag the rolled forward configuration as new
			    newrecord.setIsNew(true);
				
			    //Share the existing column mapping reference rather than the cloned copy
			    newrecord.setColumnMapping(oldConfig.getColumnMapping());
			}
			else
			{
			    Util_Logger.warning(logger,"Error extracting report record properties from data cache for "+key+", creating default configuration");
				record = createReportRecordDefault(managementSchema, reportName, reportSubType, version, destSchema);
			    newrecord = record;
			}
			
			//Save the default or clone version to the datastore
			try
			{
                // A failed save is only logged. The record is still cached, so later calls will
                // not try to save it again until the next reload.
                itsConfigProvider.saveReportRecord(managementSchema, newrecord);
			}
			catch (Exception e)
			{
				Util_Logger.warning(logger, "Error creating default entry in PDR_REPORT_RECORDS: "+e.getMessage(), e);
			}
			
			//Update the cache to avoid re-loading
			recordm = new HashMap<String, pdrReportRecord>();
			// The new map is keyed by destination table, which is <NEW> for defaults and the
			// copied table for a roll-forward.
			recordm.put(newrecord.getDestinationTable(), newrecord);
			synchronized (itsConfig)
			{
			    itsConfig.getReportRecordConfig().put(key, recordm);
			}
		}
		
		return recordm;
	}
	
	public List<pdrReportTypeConfig> getReportSubscriptionUpdates()
	{
		List<pdrReportTypeConfig> updates = new ArrayList<pdrReportTypeConfig>();
		
		//Convert the collection to a list
		Collection<pdrReportTypeConfig> recordc = itsConfig.getReportTypeConfig().values();
		for(pdrReportTypeConfig rtc : recordc)
		{
		    if (rtc.getSubscribe() || rtc.getUnsubscribe())
		        updates.add(rtc);
		}
		return updates;
	}
	
	public List<pdrMarketConfig> getMarketConfig()
	{
	    List<pdrMarketConfig> recordL = new ArrayList<pdrMarketConfig>();
		
		//Convert the collection to a list
		Collection<pdrMarketConfig> recordc = itsConfig.getMarketConfig().values();
        for(pdrMarketConfig record : recordc)
        {
            recordL.add(record);
        }
		return recordL;
	}
	
	public List<pdrReportRecord> getReportRecordNew()
	{
	    List<pdrReportRecord> recordL = new ArrayList<pdrReportRecord>();
		
		//Convert the collection to a list
		Collection<Map<String,pdrReportRecord>> recordM = itsConfig.getReportRecordConfig().values();
		for(Map<String,pdrReportRecord> recordMM : recordM)
		{
		    Collection<pdrReportRecord> recordc = recordMM.values();
		    for(pdrReportRecord record : recordc)
			{
		        if (record.getIsNew())
		            recordL.add(record);
			}			
		}
		return recordL;
	}
	
	public List<pdrReportTypeConfig> getReportTypePaused()
	{
		List<pdrReportTypeConfig> typeL = new ArrayList<pdrReportTypeConfig>();
		
		//Convert the collection to a list
		Collection<pdrReportTypeConfig> typec = itsConfig.getReportTypeConfig().values();
        for(pdrReportTypeConfig type : typec)
        {
            if (type.getLoadingPaused())
            {
                typeL.add(type);
            }
        }
		return typeL;
	}
	
	public boolean getReportTypeLoadingPaused(String iReportType)
	{
		boolean isPaused = false;
		
		pdrReportTypeConfig reportType = itsConfig.getReportTypeConfig().get(iReportType);
		if (reportType!=null)
		    isPaused = reportType.getLoadingPaused();
		
		return isPaused;
	}
	
	public threadMonitorStatusItem getStatusReport()
	{
		threadMonitorStatusItem parent = new threadMonitorStatusItem("Configuration");
		//Take a snapshot of the current configuration
		pdrConfig config = itsConfig;
		
		parent.addItem("Source", itsConfigProvider.getSourceDescription());
		parent.addItem("Last updated", Util.dateToStr(itsLastUpdated,"dd/MM/yyyy HH:mm:ss"));
		parent.addItem("Market configs", config.getMarketConfig().size());
		parent.addItem("File mappings", config.getReportTypeConfig().size());
		parent.addItem("Report mappings", config.getReportRecordConfig().size());
		parent.addItem("Column transforms", config.getColumnTransforms().size());
		parent.addItem("Row filters", config.getRowFilter().size());
		
		return parent;
	}
}
