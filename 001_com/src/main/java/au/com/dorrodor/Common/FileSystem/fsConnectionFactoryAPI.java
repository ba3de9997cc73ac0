/*
 * Builds a fresh fsConnectionAPI on each getConnection call from settings keyed by the data source
 * ID, such as theId + "_url" and theId + "_proxy_host", then attaches that ID's web auth provider
 * from FilesystemManager.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web factory implementation for HTTP API web access
 */
public class fsConnectionFactoryAPI extends fsConnectionFactoryBase
{
	private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryAPI.class);

	/**
	 * Private constructor
	 */
	private fsConnectionFactoryAPI()
	{
		super("API");
	}

	/**
	 * Singleton holder
	 */
	private static class SingletonHolder
	{
		/**
		 * Created on the first getInstance call, when the JVM initialises SingletonHolder; class
		 * initialisation runs once, so only one factory exists.
		 */
		private static fsConnectionFactoryAPI instance = new fsConnectionFactoryAPI();
	}

	/**
	 * Fetch the single instance of this factory.
	 * @return The one and only instance of this singleton API factory
	 */
	public static fsConnectionFactoryAPI getInstance()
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
		// A non-integer timeout setting makes parseInt throw NumberFormatException, and nothing in
		// getConnection catches it.
		int connectionTimeoutSecs = Integer.parseInt(fsMgr.getConfig(theId + "_timeout_connection", "10"));
		int transferTimeoutSecs = Integer.parseInt(fsMgr.getConfig(theId + "_timeout_transfer", "120"));
		//
		// Default SSL context
		boolean useDefaultSSLContext = fsMgr.getConfig(theId + "_default_ssl_context", "true").equalsIgnoreCase("true");
		//
		if (!Util.isBlank(proxyHost) && (!Util.isBlank(proxyPort)))
		{
			// Reached only when host and port are both non-blank; a host without a port leaves
			// proxy null, meaning no proxy is used.
			InetSocketAddress address = new java.net.InetSocketAddress(proxyHost, Integer.parseInt(proxyPort));
			proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, address);
		}
		//
		fsConnectionAPI retVal = new fsConnectionAPI(theId, baseURL, proxy, connectionTimeoutSecs, transferTimeoutSecs, useDefaultSSLContext);
		// The auth provider is looked up by the same data source ID as the settings above.
		retVal.setAuthProvider(fsMgr.getWebAuthProvider(theId));
		return retVal;
	}
}
