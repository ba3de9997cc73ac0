package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web factory implementation for AEMO EHub API web access
 */
public class fsConnectionFactoryEHub extends fsConnectionFactoryBase
{
	private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryEHub.class);

	/**
	 * Private constructor
	 */
	private fsConnectionFactoryEHub()
	{
		super("EHUB");
	}

	/**
	 * Singleton holder
	 */
	private static class SingletonHolder
	{
		private static fsConnectionFactoryEHub instance = new fsConnectionFactoryEHub();
	}

	/**
	 * Fetch the single instance of this factory.
	 * @return The one and only instance of this singleton EHub factory
	 */
	public static fsConnectionFactoryEHub getInstance()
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
		//
		// Default SSL context is only used when explicitly configured
		boolean useDefaultSSLContext = fsMgr.getConfig(theId + "_default_ssl_context", "false").equalsIgnoreCase("true");
		//
		if (!Util.isBlank(proxyHost) && (!Util.isBlank(proxyPort)))
		{
			InetSocketAddress address = new java.net.InetSocketAddress(proxyHost, Integer.parseInt(proxyPort));
			proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, address);
		}
		//
		fsConnectionEHub retVal = new fsConnectionEHub(theId, baseURL, proxy, connectionTimeoutSecs, transferTimeoutSecs, useDefaultSSLContext);
		// The authentication provider is attached after construction, so it applies to every
		// request made by this connection.
		retVal.setAuthProvider(fsMgr.getWebAuthProvider(theId));
		return retVal;
	}
}
