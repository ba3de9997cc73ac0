package au.com.dorrodor.Common.AMQP;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.rabbitmq.client.Channel;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for managing a pool of AMQP channels.
 */
public final class AMQPChannelPool
{
    private static Logger logger = LoggerFactory.getLogger(AMQPChannelPool.class);

    /**
     * The pool where the AMQP channels are stored.
     */
    private volatile GenericObjectPool<Channel> internalPool;

    /**
     * The pool each borrowed channel came from, so it goes back there after a rebuild.
     */
    private final Map<Channel, GenericObjectPool<Channel>> itsBorrowedFrom =
        Collections.synchronizedMap(new IdentityHashMap<Channel, GenericObjectPool<Channel>>());

    /**
     * The default configuration for the connection pool.
     */
    public static GenericObjectPoolConfig defaultConfig;

    /**
     * The date the pool was last cleared.
     */
    private Date itsPoolLastCleared;

    /**
     * The pool timeout in mins before we refresh the underlying connection system..
     */
    private int itsPoolTimeoutMins;

    /**
     * The AMQP source ID.
     */
    private String itsId;

    /**
     * The prefix for the source ID's configuration parameters
     */
    private String itsConfigId;

    /**
     * The queue config.
     */
    private Properties itsConfiguration;

    /**
     * The prefetch count for the connection.
     */
    private Integer itsPrefetchCount;

    /**
     * Creates a new AMQP channel pool from the configuration passed in.
     * 
     * @throws ApplicationException
     *             If there was a problem creating the pool.
     */
    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
    public AMQPChannelPool(String theConfigPrefix, String theId, Properties theConfiguration, String theApplicationId)
        throws ApplicationException
    {
        itsId = theId;
        // The prefix joins with underscores, e.g. prefix "app" and id "src1" give "app_src1_", the
        // form the factory expects.
        itsConfigId = theConfigPrefix + "_" + itsId + "_";
        itsConfiguration = theConfiguration;

        // Get the prefetch count if it has been configured
        String prefetch = Util.getProperty(itsConfiguration, itsConfigId + "amqp_prefetch_count", null);
        // A blank or missing value leaves the prefetch unset. A non-numeric value throws
        // NumberFormatException out of the constructor.
        itsPrefetchCount = Util.isBlank(prefetch) ? null : Integer.valueOf(prefetch);

        createAMQPConnectionPool();
    }

    /**
     * Return the id assigned to the pool.
     */
    public String getId()
    {
        return itsId;
    }

    public Integer getPrefetchCount()
    {
        return itsPrefetchCount;
    }

    /**
     * Initialises an instance of the connection pool.
     */
    private void createAMQPConnectionPool()
    {
        // On a rebuild the old pool is cleared and closed once the new pool is in place. Errors are
        // ignored.
        GenericObjectPool<Channel> oldPool = internalPool;

        // AMQP Pool Configuration.
        GenericObjectPoolConfig config = new GenericObjectPoolConfig();
        config.setBlockWhenExhausted(true);
        // Settings default to 10 channels, an eviction run every 120 s, idle eviction after 1800 s
        // and a 30 s borrow wait.
        config.setMaxTotal(Integer.parseInt(Util.getProperty(itsConfiguration, itsConfigId + "amqp_max_connections",
            "10")));
        config.setTestWhileIdle(true);
        config.setTimeBetweenEvictionRuns(Duration.ofSeconds(Long.parseLong(Util.getProperty(itsConfiguration,
            itsConfigId + "amqp_eviction_cycle", "120"))));
        config.setMinEvictableIdleTime(Duration.ofSeconds(Integer.parseInt(Util.getProperty(itsConfiguration,
            itsConfigId + "amqp_eviction_timeout", "1800"))));
        config
            .setTestOnBorrow(true);
        config.setTestOnReturn(true);
        // LIFO reuse hands out the most recently returned channel, letting older idle ones age out
        // through eviction.
        config.setLifo(true);
        config.setMaxWait(Duration.ofSeconds(Integer.parseInt(Util.getProperty(itsConfiguration,
            itsConfigId + "amqp_max_wait", "30"))));

        // A new factory opens a new connection, so each rebuild also replaces the underlying AMQP
        // connection.
        GenericObjectPool<Channel> newPool =
            new GenericObjectPool<Channel>(new AMQPChannelFactory(itsPrefetchCount, itsId, itsConfigId, itsConfiguration));
        newPool.setConfig(config);
        internalPool = newPool;
        itsPoolLastCleared = new Date();
        // Pool timeout is the number of minutes this pool's connection will live before we forcefully recreate it
        itsPoolTimeoutMins =
            Integer.parseInt(Util.getProperty(itsConfiguration, itsConfigId + "amqp_pool_timeout", "10"));
        if (oldPool != null)
        {
            try
            {
                // Clear the old connection pool off just in case.
                oldPool.clear();
                oldPool.close();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Returns a previously borrowed object to the pool.
     *
     * @param theChannel
     *            The object to be returned to the pool.
     */
    public void returnChannel(Channel theChannel)
    {
        GenericObjectPool<Channel> pool = itsBorrowedFrom.remove(theChannel);
        if (pool == null)
        {
            pool = internalPool;
        }
        try
        {
            // Open channels go back for reuse. Closed ones are invalidated so the pool frees their
            // slot toward max total.
            if (theChannel.isOpen())
            {
                pool.returnObject(theChannel);
            }
            else
            {
                pool.invalidateObject(theChannel);
            }
        }
        catch (Exception ex)
        {
            throw new AMQPChannelException("Could not return the resource to the AMQP pool: " + ex.getMessage(), ex);
        }
    }

    /**
     * Obtains a channel from the pool. If there are no free resources, and the pool isn't at it's limit for resources,
     * a new resource will be created and returned. If the pool is currently at it'ts limit, or can't create a new
     * resource, this will block until a resource becomes available.
     *
     * @return A connection object taken from the pool.
     */
    public Channel getChannel()
    {
        GenericObjectPool<Channel> pool = internalPool;
        try
        {
            Channel channel = pool.borrowObject();
            itsBorrowedFrom.put(channel, pool);
            return channel;
        }
        // The expected exception that can be thrown (that we handle elegantly) is the NoSuchElementException.
        catch (NoSuchElementException noSuchElement)
        {
            // All other exceptions themselves will still be possible here.
            if (null == noSuchElement.getCause())
            {
                throw new AMQPChannelException("Could not get a resource since the AMQP pool is exhausted",
                    noSuchElement);
            }
            else
            {
                throw new AMQPChannelException("Could not get a resource from the AMQP pool: "
                    + noSuchElement.getMessage(), noSuchElement);
            }
        }
        // Something went wrong creating the channel
        catch (Exception ex)
        {
            // The pool was replaced while borrowing, so try the current one.
            if (pool != internalPool)
            {
                return getChannel();
            }
            throw new AMQPChannelException("Could not get a resource from the AMQP pool: " + ex.getMessage(), ex);
        }
    }

    /**
     * Flush the object pool.
     */
    public synchronized void clearCache()
    {
        try
        {
            // Offset the current time back by the pool timeout in minutes
            Date earliestValidDate = Util.dateOffset(new Date(), -itsPoolTimeoutMins, Calendar.MINUTE);
            // Synchronized so that concurrent callers don't rebuild twice. getChannel and
            // returnChannel are not synchronized; they retry on a replaced pool and return channels
            // to the pool they came from.
            if (itsPoolLastCleared.before(earliestValidDate))
            {
                createAMQPConnectionPool();
                Util_Logger.warning(logger, "Flushed AMQP connection pool");
            }
        }
        catch (Exception e)
        {
            // Errors are logged without raising, so a failed rebuild leaves callers working on
            // whatever pool is current.
            Util_Logger.errorNoRaise(logger, "Error clearing object pool cache for AMQPChannelPool:" + e.getMessage(),
                e);
        }
    }

}
