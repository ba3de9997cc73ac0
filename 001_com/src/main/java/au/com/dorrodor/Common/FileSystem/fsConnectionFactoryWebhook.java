/*
 * Builds a fresh fsConnectionWebhook on each getConnection call from the URL, proxy and timeout
 * settings keyed by the data source ID, then attaches that ID's web auth provider; unlike the API
 * factory it reads no SSL-context setting.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web factory implementation for HTTP Webhook web access
 */
public class fsConnectionFactoryWebhook extends fsConnectionFactoryBase
{
	private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryWebhook.class);

	/**
	 * Private constructor
	 */
	private fsConnectionFactoryWebhook()
	{
		super("WEBHOOK");
	}

	/**
	 * Singleton holder
	 */
	private static class SingletonHolder
	{
		/**
		 * Created once, when getInstance first initialises SingletonHolder.
		 */
		private static fsConnectionFactoryWebhook instance = new fsConnectionFactoryWebhook();
	}

	/**
	 * Fetch the single instance of this factory.
	 * @return The one and only instance of this singleton webhook factory
	 */
	public static fsConnectionFactoryWebhook getInstance()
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
		// A non-integer timeout setting throws NumberFormatException out of getConnection, since
		// nothing here catches it.
		int connectionTimeoutSecs = Integer.parseInt(fsMgr.getConfig(theId + "_timeout_connection", "10"));
		int transferTimeoutSecs = Integer.parseInt(fsMgr.getConfig(theId + "_timeout_transfer", "120"));
		if (!Util.isBlank(proxyHost) && (!Util.isBlank(proxyPort)))
		{
			// Both proxy host and port must be non-blank to get here; a port that is not an
			// integer throws NumberFormatException.
			InetSocketAddress address = new java.net.InetSocketAddress(proxyHost, Integer.parseInt(proxyPort));
			proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, address);
		}
		fsConnectionWebhook retVal = new fsConnectionWebhook(theId, baseURL, proxy, connectionTimeoutSecs, transferTimeoutSecs);
		// The auth provider is looked up by the same data source ID as the settings above.
		retVal.setAuthProvider(fsMgr.getWebAuthProvider(theId));
		return retVal;
	}
}
