/*
 * Builds a new GraphQL connection on each call from settings keyed by the data source id and an
 * underscore: URL, optional proxy, both timeouts, the SSL context flag, four query texts and the
 * web auth provider. No connection is kept, so each call rereads the settings.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory for file access through a GraphQL API
 */
public class fsConnectionFactoryGraphQL extends fsConnectionFactoryBase
{
	private fsConnectionFactoryGraphQL()
	{
		super("GRAPHQL");
	}

	private static class SingletonHolder
	{
		private static fsConnectionFactoryGraphQL instance = new fsConnectionFactoryGraphQL();
	}

	public static fsConnectionFactoryGraphQL getInstance()
	{
		return SingletonHolder.instance;
	}

	@Override
	public fsConnectionInt getConnection(String theId)
	{
		Proxy proxy = null;
		FilesystemManager fsMgr = FilesystemManager.getInstance();
		String proxyHost = fsMgr.getConfig(theId + "_proxy_host", "");
		String proxyPort = fsMgr.getConfig(theId + "_proxy_port", "");
		// The proxy is set only when both host and port are given; a non-numeric port throws
		// NumberFormatException.
		if (!Util.isBlank(proxyHost) && (!Util.isBlank(proxyPort)))
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
		Map<String, String> queries = new HashMap<>();
		for (String q : new String[] { "list_query", "get_query", "put_query", "delete_query" })
			queries.put(q, fsMgr.getConfig(theId + "_" + q, null));
		fsConnectionGraphQL retVal = new fsConnectionGraphQL(theId, fsMgr.getConfig(theId + "_url", ""), proxy,
				Integer.parseInt(fsMgr.getConfig(theId + "_timeout_connection", "10")), Integer.parseInt(fsMgr.getConfig(theId + "_timeout_transfer", "120")),
				fsMgr.getConfig(theId + "_default_ssl_context", "true").equalsIgnoreCase("true"), queries);
		retVal.setAuthProvider(fsMgr.getWebAuthProvider(theId));
		return retVal;
	}
}
