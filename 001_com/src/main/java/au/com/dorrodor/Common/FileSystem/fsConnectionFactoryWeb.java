/*
 * Builds a fresh fsConnectionWeb on each getConnection call from settings keyed by the data source
 * ID, adding modification-time, pause and buffer settings to the URL, proxy and timeouts; unlike
 * the API and Webhook factories it attaches no auth provider.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web factory implementation for HTTP web access
 */
public class fsConnectionFactoryWeb extends fsConnectionFactoryBase
{
	private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryWeb.class);

	/**
	 * Private constructor
	 */
	private fsConnectionFactoryWeb()
	{
		super("WEB");
	}

	/**
	 * Singleton holder
	 */
	private static class SingletonHolder
	{
		/**
		 * Created once, when getInstance first initialises SingletonHolder.
		 */
		private static fsConnectionFactoryWeb instance = new fsConnectionFactoryWeb();
	}

	/**
	 * Fetch the single instance of this factory.
	 * @return The one and only instance of this singleton web factory
	 */
	public static fsConnectionFactoryWeb getInstance()
	{
		return SingletonHolder.instance;
	}

	@Override
	public fsConnectionInt getConnection(String theId)
	{
		Proxy proxy = null;
		FilesystemManager fsMgr = FilesystemManager.getInstance();
		String baseURL = fsMgr.getConfig(theId + "_url", "");
		String proxyHost = fsMgr.getConfig(theId + "_proxy_host", "");
		String proxyPort = fsMgr.getConfig(theId + "_proxy_port", "");
		int connectionTimeoutSecs = Integer.parseInt(fsMgr.getConfig(theId + "_timeout_connection", "10"));
		int transferTimeoutSecs = Integer.parseInt(fsMgr.getConfig(theId + "_timeout_transfer", "120"));
		// Only a value equal to "true", ignoring case, enables this; any other value, such as
		// "yes", leaves it false.
		boolean getModifiedTime = fsMgr.getConfig(theId + "_get_file_modification_time", "false").equalsIgnoreCase("true");
		int transferBufferSize = Integer.parseInt(fsMgr.getConfig(theId + "_transfer_buffer_size", "1024"));
		// Parsed as a double, so fractional pauses such as 0.5 are accepted; a non-numeric value
		// throws NumberFormatException out of getConnection.
		double modificationTimePauseSecs = Double.parseDouble(fsMgr.getConfig(theId + "_get_file_modification_time_pause_secs", "-1"));
		if (!Util.isBlank(proxyHost) && (!Util.isBlank(proxyPort)))
		{
			// Only built when both host and port are non-blank; otherwise proxy stays null.
			InetSocketAddress address = new java.net.InetSocketAddress(proxyHost, Integer.parseInt(proxyPort));
			proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, address);
		}
		return new fsConnectionWeb(	theId, baseURL, proxy, connectionTimeoutSecs, transferTimeoutSecs, getModifiedTime, transferBufferSize,
									modificationTimePauseSecs);
	}
}
