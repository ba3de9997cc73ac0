package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.AMQP.AMQPChannelPool;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory implementation for AMQP access, holding one channel pool per AMQP data source
 */
public class fsConnectionFactoryAMQP extends fsConnectionFactoryBase
{
	private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryAMQP.class);
	
	/**
	 * Private constructor
	 */
	private fsConnectionFactoryAMQP()
	{
		super("AMQP");
	}

	/**
	 * Singleton holder
	 */
	private static class SingletonHolder
	{ 
		private static fsConnectionFactoryAMQP instance = new fsConnectionFactoryAMQP();
	}
 
	/**
	 * Fetch the single instance of this factory.
	 * @return The one and only instance of this singleton AMQP factory
	 */
	public static fsConnectionFactoryAMQP getInstance()
	{
		return SingletonHolder.instance;
	}
	
	/**
	 * The hash structure storing all of the AMQP connection pools in use by this application
	 */
	private Map<String, AMQPChannelPool> itsPools;

	/**
	 * Starts this factory.  Must be called before this class can be used to create
	 * and serve up AMQP pools.
	 */
	@Override
	public void start()
	{
		try
		{
			// The running flag is set only if every pool was built. On failure the error is logged
			// and the factory stays stopped.
			createAMQPConnectionPool();
			setIsRunning(true);
		} catch(Exception e) { Util_Logger.errorNoRaise(logger, "Error establishing AMQP pool: " + e.getMessage(), e); }
	}

	/**
	 * Create and initialise the AMQP connection pools for all AMQP data sources.
	 */
	private void createAMQPConnectionPool()
	throws Exception
	{
		// The map is replaced, not merged, so calling start again discards the previous pools
		// without closing them.
		itsPools = new HashMap<>();
		FilesystemManager fsMgr = FilesystemManager.getInstance();
		for (String theId: fsMgr.getDataSources("AMQP"))
		{
			AMQPChannelPool pool = new AMQPChannelPool(fsMgr.getConfigPrefix(), theId, fsMgr.getConfiguration(), fsMgr.getAppName() + " v" + fsMgr.getAppVersion());
			// Pools are keyed by the pool's own id, and getConnection looks them up by data source
			// id. These two must match for a lookup to succeed.
			itsPools.put(pool.getId(), pool);
			Util_Logger.info(logger, "Created AMQP connection pool ID : " + pool.getId());
		}
		
	}

	/**
	 * Borrow an AMQP connection from the pool with a given ID
	 * @param theId The ID of the AMQP connection pool
	 */
	@Override
	public fsConnectionInt getConnection(String theId)
	{
		// Calling this before start throws a NullPointerException, because itsPools is still null.
		AMQPChannelPool pool = itsPools.get(Util.noNull(theId));
		if (pool == null) throw new RuntimeException("Unable to borrow AMQP connection from pool ID: " + theId);
		return new fsConnectionAMQP(pool.getChannel(), theId, pool.getPrefetchCount());
	}

	/**
	 * Return a borrowed AMQP connection to the pool.
	 * @param theConnection The connection returned to the pool
	 */
	@Override
	public void freeConnection(fsConnectionInt theConnection)
	{
		if (theConnection != null)
		{
			AMQPChannelPool pool = itsPools.get(theConnection.getDataSourceId());
			// The cast assumes every connection handed back came from this factory. A connection
			// from an unknown pool is silently dropped.
			if (pool != null) pool.returnChannel(((fsConnectionAMQP)theConnection).getChannel());
		}
	}

	@Override
	public void resetPool(String theId)
	{
		if (itsPools != null)
		{
			AMQPChannelPool pool = itsPools.get(theId);
			if (pool != null) pool.clearCache();
		}
	}

	@Override
	public void resetPool()
	{
		if (itsPools != null)
		{
			for (AMQPChannelPool pool: itsPools.values())
				pool.clearCache();
		}
	}

	/**
	 * Return a list of all AMQP connection pool IDs contained within this connection factory
	 * @return A list of all connection pool IDs in no particular order, or null if not yet initialised
	 */
	public List<String> getPoolList()
	{
		// A null return, rather than an empty list, signals that start has not yet been called.
		if (itsPools == null) return null;
		return new ArrayList<>(itsPools.keySet());
	}
}
