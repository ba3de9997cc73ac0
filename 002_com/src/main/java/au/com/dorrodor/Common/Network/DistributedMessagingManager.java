package au.com.dorrodor.Common.Network;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.hazelcast.config.Config;
import com.hazelcast.config.XmlConfigBuilder;
import com.hazelcast.config.YamlConfigBuilder;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.spi.properties.ClusterProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages starting and stopping of the distributed messaging
 * service.
 *
 */
public class DistributedMessagingManager {
	private static Logger logger = LoggerFactory.getLogger(DistributedMessagingManager.class);
	/** Agent required for distributed messaging services */
	private HazelcastInstance itsAgent;
	/** Config Parameters for distributed messaging */
	private DistributedMessagingConfig itsConfig;
	/** Is this distributed messaging system enabled? */
	private boolean itsIsEnabled=false;

	private DistributedMessagingManager() {
	}

	/**
	 * Singleton class holder
	 */
	private static class SingletonHolder {
		/** Single instance of the messaging manager */
		private static DistributedMessagingManager instance = new DistributedMessagingManager();
	}

	/**
	 * Created lazily on first call through the holder class, so class loading gives thread-safe
	 * initialisation.
	 */
	public static DistributedMessagingManager getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Load distributed messaging configuration from a property set.
	 * @param p - The property set to load
	 * @return DistributedMessagingConfig - The distributed messaging parameters
	 */
	public static DistributedMessagingConfig loadConfigFromProperties(Properties p) {		
	    DistributedMessagingConfig config = new DistributedMessagingConfig();
	    // Both keys default to null, so a missing cluster name leaves messaging disabled once init
	    // is called.
	    config.ClusterName = Util.getProperty(p, "distributed_messaging_cluster_name", null);
	    config.ConfigFile = Util.getProperty(p, "distributed_messaging_config_file", null);
		return config;
	}
	
	/**
	 * Initialize the messaging manager
	 * @param theConfig
	 */
	@SuppressFBWarnings(
			value = "EI_EXPOSE_REP2",
			justification = "Method is consumed by trusted code")
	public void init(DistributedMessagingConfig theConfig) {
		// A null config is ignored and keeps any earlier state, which is disabled by default.
		if (theConfig != null) {
			itsConfig = theConfig;
			// Only the cluster name decides enablement; a config file alone does not enable
			// messaging.
			itsIsEnabled = (!Util.isBlank(theConfig.ClusterName));
		}
	}
	/**
	 * Return true if the messaging service is enabled
	 * @return boolean
	 */
	public boolean isEnabled() {
		return itsIsEnabled;
	}
	
	/**
	 * Returns the messaging manager agent instance
	 * @return HazelcastInstance
	 */
	@SuppressFBWarnings(
			value = "EI_EXPOSE_REP",
			justification = "Required by distributed lock manager")
	public HazelcastInstance getAgent() {
		// Null until start has succeeded, and null forever while messaging is disabled.
		return itsAgent;
	}

	/**
	 * Start the distributed messaging manager
	 * @throws ApplicationException
	 */
	public void start() throws ApplicationException {
		try {
			if (itsIsEnabled) {
				Util_Logger.info(logger,"Starting distributed messaging");
				Config config = new Config();
				// With no config file the default Hazelcast Config is used.
				if (!Util.isBlank(itsConfig.ConfigFile)) {
					// Matched by suffix on the lower-cased name, so "a.XML" works but ".yml" is
					// rejected.
					if (itsConfig.ConfigFile.toLowerCase().endsWith("xml")) {
						config = (new XmlConfigBuilder(itsConfig.ConfigFile)).build();
					} else if (itsConfig.ConfigFile.toLowerCase().endsWith("yaml")) {
						config = (new YamlConfigBuilder(itsConfig.ConfigFile)).build();
					} else {
						throw new Exception("Unsupported configuration file type: "+itsConfig.ConfigFile);
					}
				}
				// Applied after loading the file, so this name overrides any cluster name set in
				// the file.
				if (!Util.isBlank(itsConfig.ClusterName)) {
					config.setClusterName(itsConfig.ClusterName);
				}
				// Hazelcast's own shutdown hook is turned off, so the instance ends only through
				// stop().
				config.setProperty(ClusterProperty.SHUTDOWNHOOK_ENABLED.getName(), "false");
				config.setProperty(ClusterProperty.LOGGING_TYPE.getName(), "slf4j");
				itsAgent = Hazelcast.newHazelcastInstance(config);
			}
		} catch (Exception e) {
			// Rethrows as ApplicationException, so a failed start reaches the caller and itsAgent
			// stays unchanged.
			Util_Logger.error(logger,"Error starting distributed messaging: "+e.getMessage(), e);
		}
	}

	/**
	 * Stop the distributed messaging system
	 */
	public void stop() {
		try {
			if (itsAgent!=null) {
				// itsAgent is not reset, so calling stop again calls shutdown on the same
				// instance.
				itsAgent.shutdown();
			}
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, "Error stopping distributed messaging: "+e.getMessage(), e);
		}
	}
}
