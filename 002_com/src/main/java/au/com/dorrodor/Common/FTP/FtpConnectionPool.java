package au.com.dorrodor.Common.FTP;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.time.Duration;
import java.util.Properties;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pool of connected FTP sessions for one FTP data source. Settings are read as
 * prefix_id_ftp_max_connections (10), _ftp_max_wait (secs, 30), _ftp_eviction_cycle (secs, 120)
 * and _ftp_eviction_timeout (secs, 1800).
 */
public class FtpConnectionPool
{
	private static Logger logger = LoggerFactory.getLogger(FtpConnectionPool.class);

	private String itsId;
	private GenericObjectPool<FtpConnectionInt> itsPool;

	public FtpConnectionPool(String theConfigPrefix, String theId, Properties theConfiguration, String theApplicationId)
	{
		itsId = theId;
		// Prefix "app" and id "src1" give keys such as app_src1_ftp_max_connections.
		String configId = theConfigPrefix + "_" + theId + "_";

		GenericObjectPoolConfig<FtpConnectionInt> config = new GenericObjectPoolConfig<>();
		// When all sessions are out, a borrow waits up to ftp_max_wait and then fails.
		config.setBlockWhenExhausted(true);
		// A setting that is not a whole number makes parseInt throw, so the pool is not built.
		config.setMaxTotal(Integer.parseInt(Util.getProperty(theConfiguration, configId + "ftp_max_connections", "10")));
		config.setMaxWait(Duration.ofSeconds(Integer.parseInt(Util.getProperty(theConfiguration, configId + "ftp_max_wait", "30"))));
		config.setTimeBetweenEvictionRuns(Duration.ofSeconds(Integer.parseInt(Util.getProperty(theConfiguration, configId + "ftp_eviction_cycle", "120"))));
		// An eviction run closes sessions that have been idle longer than this.
		config.setMinEvictableIdleDuration(Duration.ofSeconds(Integer.parseInt(Util.getProperty(theConfiguration, configId + "ftp_eviction_timeout", "1800"))));
		// a session the server has dropped is replaced on borrow rather than handed out
		config.setTestOnBorrow(true);
		// Sessions returned or left idle are also tested, so a dropped session leaves the pool.
		config.setTestOnReturn(true);
		config.setTestWhileIdle(true);

		itsPool = new GenericObjectPool<>(new FtpConnectionPoolFactory(theConfigPrefix, theId, theConfiguration, theApplicationId), config);
	}

	public String getId()
	{
		return itsId;
	}

	/**
	 * Borrow a connected session
	 * @throws Exception when no session can be connected, with the reason of the failure
	 */
	public FtpConnectionInt getConnection() throws Exception
	{
		try
		{
			return itsPool.borrowObject();
		}
		catch (Exception e)
		{
			// The pool wraps a connect failure, so the cause carries the server's reason.
			Throwable cause = e.getCause() == null ? e : e.getCause();
			throw new FtpException("Unable to connect to FTP data source [" + itsId + "]: " + cause.getMessage(), -1);
		}
	}

	/**
	 * Return a borrowed session; the pool drops it when it is no longer connected.
	 */
	public void returnConnection(FtpConnectionInt theConnection)
	{
		try
		{
			itsPool.returnObject(theConnection);
		}
		catch (Exception e)
		{
			// A failed return is only logged here and is not thrown to the caller.
			Util_Logger.errorNoRaise(logger, "Error returning FTP session to pool [" + itsId + "]: " + e.getMessage(), e);
		}
	}

	/**
	 * Disconnect the idle sessions, e.g. after the server was found inactive.
	 */
	public void clear()
	{
		// Only idle sessions are closed. Sessions that are borrowed stay in use.
		itsPool.clear();
	}

	public void close()
	{
		itsPool.close();
	}
}
