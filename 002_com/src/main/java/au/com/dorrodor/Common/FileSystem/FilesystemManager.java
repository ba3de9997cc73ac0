package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.JSON.JsonTransformManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClientAuthAPIKey;
import au.com.dorrodor.Common.Web.WebClientAuthBasic;
import au.com.dorrodor.Common.Web.WebClientAuthInt;
import au.com.dorrodor.Common.Web.WebClientAuthNone;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstraction of different file systems
 * Connection factories for the different protocols are registered with the manager and
 * create connections for the configured data sources
 */
public class FilesystemManager {
	private static Logger logger = LoggerFactory.getLogger(FilesystemManager.class);

	public static final String PROTOCOL_FTP = "FTP";
	public static final String PROTOCOL_LOCAL = "LOCAL";
	public static final String PROTOCOL_WEB = "WEB";
	public static final String PROTOCOL_NULL = "NULL";
	public static final String PROTOCOL_AZURE = "AZURE";
	public static final String PROTOCOL_AWS = "AWS";
	public static final String PROTOCOL_API = "API";
	public static final String PROTOCOL_GOOGLE = "GOOGLE";
	public static final String PROTOCOL_GRAPHQL = "GRAPHQL";
	public static final String PROTOCOL_WEBHOOK = "WEBHOOK";
	public static final String PROTOCOL_EHUB = "EHUB";
	public static final String PROTOCOL_AMQP = "AMQP";

	public static final String EVENT_SIGNALR = "SIGNALR";
	public static final String EVENT_AMQP = "AMQP";
	public static final String EVENT_WEBSOCKET = "WEBSOCKET";

	public static final String SOURCE_INTERNAL = "internal";

	/** Save the app name, version, config prefix and properties (config) */
	private String itsAppName;
	private String itsAppVersion;
	private String itsConfigPrefix;
	private Properties itsConfiguration;

	/** Data source dependency injection */
	private Map<String, fsConnectionFactoryInt> itsDataSourceFactories;

	/** Event producers */
	private Map<String, fsEventNotificationInt> itsProducers = new HashMap<>();

	/** Event consumers */
	private Map<String, fsEventNotificationInt> itsConsumers = new HashMap<>();

	/** Inactivity event notification */
	private fsInactivityEventListenerInt itsInactivityListener;

	/** Data sources */
	private Map<String, fsDataSource> itsDataSources;

	/** Save time fs manager last retarted for inactivity timeout handling */
	private Date itsStartTime;

	/** Ready for data connections */
	private boolean isReady = false;	
	
	/**
	 * Hide constructor for singleton
	 */
	private FilesystemManager() {
		
		// Every factory is registered here whether or not a data source uses it; start() later
		// marks only the ones in use as active, so only those are started.
		itsDataSourceFactories = new HashMap<>();
		registerDataSourceFactory(fsConnectionFactoryFtp.getInstance());
		registerDataSourceFactory(fsConnectionFactoryLocal.getInstance());
		registerDataSourceFactory(fsConnectionFactoryWeb.getInstance());
		registerDataSourceFactory(fsConnectionFactoryNull.getInstance());
		registerDataSourceFactory(fsConnectionFactoryAzure.getInstance());
		registerDataSourceFactory(fsConnectionFactoryAWS.getInstance());
		registerDataSourceFactory(fsConnectionFactoryAPI.getInstance());
		registerDataSourceFactory(fsConnectionFactoryGoogle.getInstance());
		registerDataSourceFactory(fsConnectionFactoryGraphQL.getInstance());
		registerDataSourceFactory(fsConnectionFactoryWebhook.getInstance());
		registerDataSourceFactory(fsConnectionFactoryEHub.getInstance());
		registerDataSourceFactory(fsConnectionFactoryAMQP.getInstance());

	}

	/** Static singleton instance holder for thread safe lazy initialisation */
	private static class SingletonHolder {
		/**
		 * The holder class is loaded on the first getInstance() call, so the JVM creates the
		 * instance exactly once without explicit locking.
		 */
		private static FilesystemManager instance = new FilesystemManager();
	}

	/** Singleton access method */
	public static FilesystemManager getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Store startup config for later use
	 */
	@SuppressFBWarnings(
			value = "EI_EXPOSE_REP2",
			justification ="Method is consumed by trusted code")
	public void configure(String theAppName,
								 String theAppVersion,
								 String theConfigPrefix,
								 Properties theConfiguration) {
		
		// This must be called before start(), because getConfig reads itsConfiguration and
		// itsConfigPrefix. The Properties object is stored by reference, not copied.
		itsAppName = theAppName;
		itsAppVersion = theAppVersion;
		itsConfigPrefix = theConfigPrefix;
		itsConfiguration = theConfiguration;
	
	}
	
	/**
	 * Configure data sources, connection pools, data source factories, event providers and start all providers
	 */
	public void start() throws Exception{

		Util_Logger.info(logger,"Starting filesystem manager with config prefix ["+itsConfigPrefix+"]");

		try {
			
			/** Defaults */
			String elementKey;
			String elementValue;
		
			/** Get data sources */
			itsDataSources = new HashMap<>();
			// Keys are read as "<prefix>_<label>". For example, prefix "app" and label
			// "data_sources" gives "app_data_sources". The value is a comma separated list of data
			// source names, and blank entries are skipped.
			elementValue = getConfig("data_sources",null);
			if (!Util.isBlank(elementValue)) {

				List<String> sources = Util.getList(elementValue,',');
				
				for (String dataSource:sources) {
		
					if (!Util.isBlank(dataSource)) {
		
						/** Get mode and create data source */
						elementKey = getConfig(dataSource+"_mode",PROTOCOL_LOCAL);
						// When no mode is configured the data source falls back to the LOCAL
						// protocol.
						fsDataSource ds = new fsDataSource(dataSource,elementKey);
						
						/* Get send inactivity monitor config */
						elementKey = getConfig(dataSource+"_send_inactivity_timeout","");
						// A timeout setting is applied only if it parses as an integer. A value
						// that is blank or not numeric leaves the setter uncalled, so the getter
						// stays null and that check is disabled.
						if (!Util.isBlank(elementKey) && Util.isInteger(elementKey)) ds.setSendInactivityTimeoutSecs(Integer.valueOf(elementKey));
		
						elementKey = getConfig(dataSource+"_send_inactivity_failover_secs","");
						if (!Util.isBlank(elementKey) && Util.isInteger(elementKey)) ds.setSendInactivityFailoverSecs(Integer.valueOf(elementKey));
		
						elementKey = getConfig(dataSource+"_send_inactivity_failover_data_source","");
						ds.setSendInactivityDataSource(elementKey);
							
						/* Get receive inactivity monitor config */
						elementKey = getConfig(dataSource+"_receive_inactivity_timeout","");
						if (!Util.isBlank(elementKey) && Util.isInteger(elementKey)) ds.setReceiveInactivityTimeoutSecs(Integer.valueOf(elementKey));
		
						elementKey = getConfig(dataSource+"_receive_inactivity_failover_secs","");
						if (!Util.isBlank(elementKey) && Util.isInteger(elementKey)) ds.setReceiveInactivityFailoverSecs(Integer.valueOf(elementKey));
		
						elementKey = getConfig(dataSource+"_receive_inactivity_failover_data_source","");
						ds.setReceiveInactivityDataSource(elementKey);
							
		
						/** Read reset frequency */
						elementKey = getConfig(dataSource+"_reset_frequency_secs","");
						if (!Util.isBlank(elementKey) && Util.isInteger(elementKey)) {
							ds.setResetFrequencySecs(Integer.valueOf(elementKey));
						}
		
						/** Add the data source */
						addDataSource(ds);
		
					}
		
				}
				
			}
			
			/** Validate data sources and inactivity monitor configuration */
			boolean isOk = true;
			// A failover data source name must match a configured data source, ignoring case. If a
			// failover source is set, the matching failover_secs setting must also be present.
			for (fsDataSource dataSource:itsDataSources.values()) {
				
				if (!Util.isBlank(dataSource.getSendInactivityDataSource())) {
					if (dataSource.getSendInactivityFailoverSecs() == null) {
						Util_Logger.errorNoRaise(logger,"Detected missing configuration for ["+dataSource.getName()+"_send_inactivity_failover_secs] which has send failover data source defined");
						isOk = false;		
					}
					boolean isDataSourceOk = false;
					for (fsDataSource innerSource:itsDataSources.values()) {
						if (dataSource.getSendInactivityDataSource().equalsIgnoreCase(innerSource.getName())) {
							isDataSourceOk = true;
						}
					}
					if (!isDataSourceOk) {
						Util_Logger.errorNoRaise(logger,"Detected invalid send inactivity data source configuration ["+dataSource.getSendInactivityDataSource()+"] for data source ["+dataSource.getName()+"]");
						isOk = false;
					}
				}
				if (!Util.isBlank(dataSource.getReceiveInactivityDataSource())) {
					if (dataSource.getReceiveInactivityFailoverSecs() == null) {
						Util_Logger.errorNoRaise(logger,"Detected missing configuration for ["+dataSource.getName()+"_receive_inactivity_failover_secs] which has receive failover data source defined");
						isOk = false;		
					}
					boolean isDataSourceOk = false;
					for (fsDataSource innerSource:itsDataSources.values()) {
						if (dataSource.getReceiveInactivityDataSource().equalsIgnoreCase(innerSource.getName())) {
							isDataSourceOk = true;
						}
					}
					if (!isDataSourceOk) {
						Util_Logger.errorNoRaise(logger,"Detected invalid receive inactivity data source configuration ["+dataSource.getReceiveInactivityDataSource()+"] for data source ["+dataSource.getName()+"]");
						isOk = false;
					}
				}

			}
			// This is logged rather than thrown here. The catch below, or the final readiness
			// check, decides whether startup fails.
			if (!isOk) Util_Logger.error(logger,"Aborting startup due to invalid data source configuration");			
			
			/** Find the data source factories corresponding to the data sources in the configuration and activate them */
			fsConnectionFactoryInt factory; 
			for (fsDataSource dataSource:itsDataSources.values()) {
				// The factory is looked up by mode. A mode with no registered factory returns
				// null, and that null reaches the catch block.
				factory = getDataSourceFactory(dataSource.getProtocol());
				factory.setIsActive(true);
			}
	
			Util_Logger.info(logger,"Registered ["+itsDataSources.size()+"] data sources with ["+ itsDataSourceFactories.size()+"] factory protocol providers");
			
			/** Start the data source factories */
			boolean isReady = true;
			for (fsConnectionFactoryInt factoryHandler:itsDataSourceFactories.values()) {
				if (factoryHandler.getIsActive()) {
					Util_Logger.info(logger,"Starting "+factoryHandler.getName()+" data source factory");
					factoryHandler.start();
					// Readiness holds only if every active factory reports that it is running
					// after start.
					isReady = isReady && factoryHandler.getIsRunning();
				}		
			}
			
			/** Load the JSON transform configuration */
			JsonTransformManager.getInstance().loadTransformConfig();
			
			/** Event producers */
			itsProducers = new HashMap<>();
			
			/** Start event producers */
			fsEventNotificationFactory eventFactory = fsEventNotificationFactory.getInstance();
			
			elementValue = getConfig("event_sources",null);
			if (!Util.isBlank(elementValue)) {
				for (String source:Util.getColumns(elementValue,',')) {
					if (!Util.isBlank(source)) {
			
						elementKey = getConfig(source+"_provider",null);
						if (!Util.isBlank(elementKey)) {
			
							fsEventNotificationFactoryInt producerFactory = eventFactory.getFactory(elementKey);
							// This logs and carries on, so createInstance is then called on a null
							// factory and the exception is handled by the catch below.
							if (producerFactory == null) Util_Logger.error(logger,"Invalid provider ["+elementKey+"] detected for event source ["+source+"]");
	
							/** Create an instance of the event provider, this is the source from which event notifications are derived and which is connected to by event consumers */
							fsEventNotificationInt eventProvider = producerFactory.createInstance(source);
							// Producers are keyed in upper case, which lets registerListener find
							// them whatever case the consumer uses.
							itsProducers.put(source.toUpperCase(), eventProvider);
							
						} else {
			
							Util_Logger.error(logger,"Missing provider configuration for event provider ["+source+"]");
			
						}
					}
				}
			}
	
			/** Save the startup time for inactivity timeout */
			itsStartTime = new Date();
	
			this.isReady = isReady;

		
		} catch (Exception ex) {
			
			Util_Logger.error(logger,"Error starting FilesystemManager: "+ex.getMessage(),ex);
			
		}

		// The field is checked here, so this fires both when startup fails and when an exception
		// was swallowed above.
		if (!isReady) throw new Exception("Error starting filesystem manager");
		
	}

	/**
	 * Stop all producers and producer factories
	 */
	public void stop() {

		// When startup never completed, stop() does nothing at all, including for any factories
		// that were already started.
		if (isReady) {

			Util_Logger.info(logger,"Stopping filesystem manager with config prefix ["+itsConfigPrefix+"]");
			
			/** Stop all registered event notification mechanisms */
			for (Map.Entry<String,fsEventNotificationInt> provider:itsProducers.entrySet()) {
				Util_Logger.info(logger,"Stopping "+provider.getKey()+" event notification provider");
				provider.getValue().stop();
			}		
			
			/** Stop data source connection factories */
			for (fsConnectionFactoryInt factoryHandler:itsDataSourceFactories.values()) {
				
				if (factoryHandler.getIsRunning()) {
					Util_Logger.debug(logger,"Stopping "+factoryHandler.getName()+" data source factory");
					factoryHandler.stop();
				}
				
			}

		}
	}

	/** Return configured app name */
	public String getAppName() {
		return itsAppName;
	}

	/** Return configured app version */
	public String getAppVersion() {
		return itsAppVersion;
	}

	/** Return configured app config prefix */
	public String getConfigPrefix() {
		return itsConfigPrefix;
	}

	/** Return configured app config properties */
	@SuppressFBWarnings(
			value = "EI_EXPOSE_REP",
			justification ="Method is consumed by trusted code")
	public Properties getConfiguration() {
		return itsConfiguration;
	}

	/** Return a specific configuration value for the app */
	public String getConfig(String theConfigLabel, String theDefault) {
		// This returns theDefault when the prefixed key is absent. Note that a null default is
		// passed for the list keys.
		return Util.getProperty(itsConfiguration,itsConfigPrefix+"_"+theConfigLabel,theDefault);
	}

	/** Register a connection pool factory */
	public void registerDataSourceFactory(fsConnectionFactoryInt theFactory) {
		// Factories are keyed by upper-cased name, so a later factory with the same name replaces
		// the earlier one.
		itsDataSourceFactories.put(theFactory.getName().toUpperCase(),theFactory);
	}

	/** Return ready to accept connections status */
	public boolean getIsReady() {
		return isReady;
	}

	/** Find a registered data source factory */
	public fsConnectionFactoryInt getDataSourceFactory(String theId) {
		return itsDataSourceFactories.get(theId.toUpperCase());
	}

	/** Return a data source */
	public fsDataSource getDataSource(String theName) {

		fsDataSource ds = null;
		// The lookup is case-insensitive because keys are stored upper-cased. This returns null
		// before start() or for an unknown name.
		if (itsDataSources != null) ds = itsDataSources.get(theName.toUpperCase());
		return ds;

	}

	/** Add a data source */
	private void addDataSource(fsDataSource theDataSource) {

		if (theDataSource != null) {
			itsDataSources.put(theDataSource.getName().toUpperCase(),theDataSource);
		}

	}

	/**
	 * Store the send activity on a file source
	 */
	public void updateSendActivity(String theDataSource,int theNoFiles,double theFileSize) {

		/** Find the data source */
		fsDataSource ds = getDataSource(theDataSource);

		/** If data source found update send activity */
		if (ds != null) ds.updateSendActivity(theNoFiles,theFileSize);

	}

	/**
	 * Store the receive activity on a file source
	 */
	public void updateReceiveActivity(String theDataSource,int theNoFiles,double theFileSize) {

		/** Find the data source */
		fsDataSource ds = getDataSource(theDataSource);

		if (ds != null) ds.updateReceiveActivity(theNoFiles, theFileSize);

	}

	/** Register the inactivity notification listener */
	public void registerInactvityListener(fsInactivityEventListenerInt theListener) {
		itsInactivityListener = theListener;	
	}

	/**
	 * Check send and receive inactivity timeouts and send failover notifications to inactivity listener
	 */
	public void performInactivityCheck() {

		if (itsDataSources != null) {

			try {

				Date cutoffTime;

				Util_Logger.info(logger,"Performing data source inactivity check");

				/** Get the current time */
				Date currentTime = new Date();

				for (fsDataSource ds:itsDataSources.values()) {

					/** Set send/receive activity confirmation to true, this will be set to false if transfer inactivity is detected */
					boolean isSendActivityOk = true;
					boolean isReceiveActivityOk = true;

					/* Check send inactivity timeout */
					if (ds.getSendInactivityTimeoutSecs() != null) {

						// The cutoff is the current time minus the timeout. For example, at
						// 10:00:00 with a 300 second timeout the cutoff is 09:55:00, and activity
						// before that counts as inactive.
						cutoffTime = Util.dateOffset(currentTime,-ds.getSendInactivityTimeoutSecs(),Calendar.SECOND);
						Date lastActivity = ds.getLastSendActivity();
						// With no recorded activity, the manager start time is used, so a timeout
						// is only raised a full period after startup.
						if (lastActivity == null) lastActivity = itsStartTime;

						if (lastActivity.before(cutoffTime)) {
							isSendActivityOk = false;
							Util_Logger.warning(logger,"Detected send inactivity timeout on data source ["+ds.getName()+"], last activity was at "+Util.dateToStr(lastActivity,"dd-MM-yyyy HH:mm:ss"));
						}
					}

					/* Check receive inactivity timeout */
					if (ds.getReceiveInactivityTimeoutSecs() != null) {

						cutoffTime = Util.dateOffset(currentTime,-ds.getReceiveInactivityTimeoutSecs(),Calendar.SECOND);
						Date lastActivity = ds.getLastReceiveActivity();
						if (lastActivity == null) lastActivity = itsStartTime;

						if (lastActivity.before(cutoffTime)) {
							isReceiveActivityOk = false;
							Util_Logger.warning(logger,"Detected receive inactivity timeout on data source ["+ds.getName()+"], last activity was at "+Util.dateToStr(lastActivity,"dd-MM-yyyy HH:mm:ss"));
						}
					}

					/** If either send or receive activity timeout, check to see if reset is due  */
					if (!isSendActivityOk || !isReceiveActivityOk) {

						// The pool is only reset when the data source says a reset is due, which
						// throttles resets while the source stays inactive.
						if (ds.resetIsDue()) {

							/** Find data source factory */
							fsConnectionFactoryInt factory = getDataSourceFactory(ds.getProtocol());

							/** If found reset the connection pool for this data source  */
							if (factory != null) {

								Util_Logger.warning(logger,"Resetting connections to data source ["+ds.getName()+"]");
								factory.resetPool(ds.getName());

								/** Set reset was done  */
								ds.wasReset();

							}

						}

					}

					/** If activity restored after a failover, notify listener to deactivate backup process */
					if (isSendActivityOk && ds.getSendFailOverState()) {
						if (itsInactivityListener != null) {
							itsInactivityListener.deactivateBackupDataSource(ds.getSendInactivityDataSource());
							ds.setSendFailOverState(false);
						}
					}
					if (isReceiveActivityOk && ds.getReceiveFailOverState()) {
						if (itsInactivityListener != null) {
							itsInactivityListener.deactivateBackupDataSource(ds.getReceiveInactivityDataSource());
							ds.setReceiveFailOverState(false);
						}
					}

					/* If backup monitor send failover is required and listener registered, notify listener to launch backup process */
					if (!ds.getSendFailOverState() && ds.checkSendFailoverTimeout() && itsInactivityListener != null) {

						itsInactivityListener.activateBackupDataSource(ds.getSendInactivityDataSource());
						ds.setSendFailOverState(true);

					}
					/* If backup monitor receive failover is required and listener registered, notify listener to launch backup process */
					if (!ds.getReceiveFailOverState() && ds.checkReceiveFailoverTimeout() && itsInactivityListener != null) {

						itsInactivityListener.activateBackupDataSource(ds.getReceiveInactivityDataSource());
						ds.setReceiveFailOverState(true);

					}

				}



			} catch (Exception ex) {
				// The exception is logged without raising, so a single bad data source aborts the
				// rest of this check but not the caller.
				Util_Logger.errorNoRaise(logger,"Error performing data source inactivity checks: "+ex.getMessage(),ex);
			}

		}

	}

	/**
	 * Get the names of all data sources of a specified type
	 */
	public List<String> getDataSources(String theMode) {

		List<String> usedFs = new ArrayList<>();
		// This throws if called before start(), because itsDataSources is still null.
		for (fsDataSource ds:itsDataSources.values()) {

			if (ds.getProtocol().equalsIgnoreCase(theMode)) usedFs.add(ds.getName());

		}

		return usedFs;					

	}

	/**
	 * Get the names of all data sources
	 */
	public List<String> getDataSources() {

		List<String> usedFs = new ArrayList<>();
		for (fsDataSource ds:itsDataSources.values()) {
			usedFs.add(ds.getName());
		}

		return usedFs;					

	}

	/** Reset all connections in all connection pools */
	public void resetPool() {

		for (fsConnectionFactoryInt factoryHandler:itsDataSourceFactories.values()) {
			factoryHandler.resetPool();
		}

	}

	/** Return the protocol of the internal data source, defaulting to local */
	public String getInternalProtocol() {

		fsDataSource ds = null;
		// When no data source named "internal" is configured, the LOCAL protocol is used.
		if (itsDataSources != null) ds = itsDataSources.get(SOURCE_INTERNAL.toUpperCase());

		if (ds != null) {
			return ds.getProtocol();
		} else {
			return PROTOCOL_LOCAL;
		}

	} 

	/**
	 * Get a connection to the internal data source
	 */
	public fsConnectionInt getInternalConnection() {
		return getDataSourceFactory(getInternalProtocol()).getConnection(SOURCE_INTERNAL);
	} 

	/** Start the different event providers */
	public synchronized void startEventNotificationProviders() throws ApplicationException {

		/** Start all registered event notification mechanisms */
		for (Map.Entry<String,fsEventNotificationInt> provider:itsProducers.entrySet()) {
			Util_Logger.info(logger,"Starting ["+provider.getKey()+"] event notification provider with ["+provider.getValue().getListenerCount()+"] listeners");
			// Each provider's start runs on its own new single-thread executor, so this method
			// returns without waiting for providers to start.
			Executors.newSingleThreadExecutor().submit(() -> {provider.getValue().start();});
		}		

	}

	/** Get new file events */
	public List<fsEventData> getNewFileEvents(String theConsumerId) throws ApplicationException {

		List<fsEventData> newFiles = null;

		/** Locate the producer  */
	    fsEventNotificationInt producer = itsConsumers.get(theConsumerId);

	    /** If producer found get new file events for this consumer */
	    if (producer != null) {
	    	newFiles = producer.getNewFileEvents(theConsumerId);
	    } else {
	    	Util_Logger.error(logger, "Unable to find event producer for event consumer ["+theConsumerId+"]");
	    }

	    // Returns null when no producer is registered for the consumer.
	    return newFiles;

	}

	/** Process a list of new file events as received from an event consumer */
	public void processedNewFileEvent(String theConsumerId,List<fsEventData> theEvents) throws ApplicationException {

		/** Locate the producer  */
	    fsEventNotificationInt producer = itsConsumers.get(theConsumerId);

	    /** If producer found pass the processed events to it */
	    if (producer != null) {
	    	producer.processedNewFileEvent(theConsumerId, theEvents);
	    } else {
	    	Util_Logger.error(logger, "Unable to find event producer for event consumer ["+theConsumerId+"]");
	    }

	}

	/** Register for new file events from a particular data source */
	public void registerListener(fsEventListenerInt theConsumer) throws ApplicationException {

		fsEventNotificationInt producer;
		try {

			// Consumers that are not event based are ignored without any error.
			if (theConsumer.getDataSourceIsEventBased()) {

				/** Get event producer that this consumer is supposed to attach to */
				if (!Util.isBlank(theConsumer.getEventDataSource())) {

					producer = itsProducers.get(theConsumer.getEventDataSource().toUpperCase());

					/** If event producer not found throw an exception */
					if (producer != null) {

						/** Register this listener with the producer */
						producer.registerListener(theConsumer);

						/** Save the association between the consumer id and the producer for new file retrieval and processed acknowledgement */
						itsConsumers.put(theConsumer.getEventConsumerId(), producer);

					}  else {
						throw new Exception("Invalid event data source ["+theConsumer.getEventDataSource()+"] detected");
					}

				} else {
					throw new Exception("Missing event data source for consumer ["+theConsumer.getEventConsumerId()+"]");
				}

			}

		} 	catch (Exception ex) {
			// The exceptions thrown above end up here, where they are passed to Util_Logger.error.
			Util_Logger.error(logger,"Error registering consumer ["+theConsumer.getEventConsumerId()+"] to event producer", ex);
		}

	}

    /** Create the web client authentication provider configured for a data source */
    public WebClientAuthInt getWebAuthProvider(String theId) {
    	
    	WebClientAuthInt clientAuth = null;
    	
    	// The setting is matched case-insensitively. A missing setting becomes "", which falls to
    	// default and throws.
    	String provider = getConfig(theId+"_auth_provider", "").toUpperCase();
		switch (provider) {
			case "BASIC":
				WebClientAuthBasic aaBasic = new WebClientAuthBasic();
				aaBasic.setBasicAuthCredentials(getConfig(theId+"_basic_auth_username",""),getConfig(theId+"_basic_auth_password",""));
				clientAuth = aaBasic;
				break;
			case "APIKEY":
				WebClientAuthAPIKey aaKey = new WebClientAuthAPIKey();
				aaKey.setAPIKey(getConfig(theId+"_api_key_name",""),getConfig(theId+"_api_key_value",""));
				clientAuth = aaKey;
				break;
			case "NONE":
				clientAuth = new WebClientAuthNone();
				break;
			default:
				throw new RuntimeException("Unsupported auth provider ["+provider+"] for data source "+theId);
		}    	
    	
    	return clientAuth;
    	
    }
	
}
