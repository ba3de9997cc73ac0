package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.FTP.FtpConnectionPool;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for FTP access, holding one pool of FTP sessions per FTP data source
 */
public class fsConnectionFactoryFtp extends fsConnectionFactoryBase
{
	private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryFtp.class);

	private Map<String, FtpConnectionPool> itsPools;

	private fsConnectionFactoryFtp()
	{
		super("FTP");
	}

	private static class SingletonHolder
	{
		private static fsConnectionFactoryFtp instance = new fsConnectionFactoryFtp();
	}

	public static fsConnectionFactoryFtp getInstance()
	{
		return SingletonHolder.instance;
	}

	/**
	 * Creates the pools of the FTP data sources; sessions are connected when first borrowed.
	 */
	@Override
	public void start()
	{
		// Earlier pools are closed first, so calling start again rebuilds the pools from the
		// current data sources.
		stop();
		itsPools = new HashMap<>();
		FilesystemManager fsMgr = FilesystemManager.getInstance();
		for (String theId : fsMgr.getDataSources("FTP"))
		{
			// Pools are keyed by data source id. The last argument is the application name and
			// version, joined by " v".
			itsPools.put(theId, new FtpConnectionPool(fsMgr.getConfigPrefix(), theId, fsMgr.getConfiguration(), fsMgr.getAppName() + " v" + fsMgr.getAppVersion()));
			Util_Logger.info(logger, "Created FTP connection pool ID : " + theId);
		}
		setIsRunning(true);
	}

	@Override
	public void stop()
	{
		if (itsPools != null)
		{
			for (FtpConnectionPool pool : itsPools.values())
				pool.close();
		}
		setIsRunning(false);
	}

	/**
	 * Borrow a connected FTP session of a data source
	 * @throws RuntimeException when the data source has no pool or no session can be connected
	 */
	@Override
	public fsConnectionInt getConnection(String theId)
	{
		// A null id is looked up as "".
		FtpConnectionPool pool = itsPools == null ? null : itsPools.get(Util.noNull(theId));
		if (pool == null)
			throw new RuntimeException("Unable to borrow FTP connection from pool ID: " + theId);
		try
		{
			return new fsConnectionFtp(theId, pool.getConnection());
		}
		catch (Exception e)
		{
			// Checked failures are rethrown unchecked, because this method declares no exceptions.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public void freeConnection(fsConnectionInt theConnection)
	{
		if (theConnection != null)
		{
			// The connection must be an fsConnectionFtp, or the cast fails. A session whose data
			// source has no pool is not returned anywhere.
			FtpConnectionPool pool = itsPools.get(theConnection.getDataSourceId());
			if (pool != null)
				pool.returnConnection(((fsConnectionFtp) theConnection).getFtpConnection());
		}
	}

	@Override
	public void resetPool(String theId)
	{
		FtpConnectionPool pool = itsPools == null ? null : itsPools.get(theId);
		if (pool != null)
			pool.clear();
	}

	@Override
	public void resetPool()
	{
		if (itsPools != null)
		{
			for (FtpConnectionPool pool : itsPools.values())
				pool.clear();
		}
	}

	/**
	 * @return the FTP data source ids, or null before start
	 */
	public List<String> getPoolList()
	{
		if (itsPools == null)
			return null;
		// This is a copy, so changing the list does not touch the pools.
		return new ArrayList<>(itsPools.keySet());
	}
}
