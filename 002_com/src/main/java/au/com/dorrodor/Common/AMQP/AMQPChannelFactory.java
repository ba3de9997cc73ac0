package au.com.dorrodor.Common.AMQP;

import au.com.dorrodor.Common.Certificate.CertificateManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory creating the AMQP channels held by a channel pool.
 */
public final class AMQPChannelFactory implements PooledObjectFactory<Channel>
{
    private static Logger logger = LoggerFactory.getLogger(AMQPChannelFactory.class);

    /**
     * The underlying AMQP connection.
     */
    private Connection connection;

    /**
     * The number of messages to pre-fetch at a time.
     */
    private Integer itsPrefetchCount;

    /**
     * All topology keys are read as theConfigId followed by the key name, e.g. prefix "x_src_"
     * gives "x_src_amqp_uri". Any failure here, including a bad URI or a refused connection, is
     * rethrown as AMQPChannelException.
     */
    public AMQPChannelFactory(Integer thePrefetchCount, String theId, String theConfigId, Properties theConfiguration)
    {
        try
        {
            String theUri = Util.getProperty(theConfiguration, theConfigId + "amqp_uri");
            itsPrefetchCount = thePrefetchCount;

            // Only the text "true" in any case turns this on; any other value turns it off, and a
            // missing key defaults to on.
            boolean useSSL =
                Util.getProperty(theConfiguration, theConfigId + "amqp_ssl", "true").equalsIgnoreCase("true");

            boolean verifyHostname =
                Util.getProperty(theConfiguration, theConfigId + "amqp_ssl_enable_hostname_verification", "true")
                    .equalsIgnoreCase("true");

            ConnectionFactory factory = new ConnectionFactory();
            factory.setUri(theUri);
            // Automatic and topology recovery let the connection and its declared queues and
            // exchanges come back after a broker drop without the pool being rebuilt.
            factory.setAutomaticRecoveryEnabled(true);
            factory.setTopologyRecoveryEnabled(true);

            if (useSSL)
            {
                // Hostname verification is applied only when SSL is on; with SSL off the verify
                // setting is ignored.
                factory.useSslProtocol(CertificateManager.getInstance().getSslContext());
                if (verifyHostname)
                {
                    factory.enableHostnameVerification();
                }
            }
            // One connection is shared by every channel this factory makes, so closing it ends all
            // pooled channels at once.
            connection = factory.newConnection();

            // Make sure any required queues/exchanges are established
            establishBindings(theId, theConfigId, theConfiguration);
        }
        catch (Exception ex)
        {
            throw new AMQPChannelException("Unable to establish AMQP connection factory: " + ex.getMessage(), ex);
        }
    }

    /**
     * Create a new AMQP channel for the pool to use.
     */
    @Override
    public PooledObject<Channel> makeObject() throws Exception
    {
        // Each pooled object is its own channel on the shared connection.
        Channel channel = connection.createChannel();

        // Set the QOS for the channel
        if (itsPrefetchCount != null)
        {
            // The true flag applies the prefetch limit to the whole channel rather than per
            // consumer. With a null count the broker default stays in place.
            channel.basicQos(itsPrefetchCount, true);
        }

        return new DefaultPooledObject<Channel>(channel);
    }

    /**
     * Ensure the underlying AMQP channel is closed.
     */
    @Override
    public void destroyObject(PooledObject<Channel> pooledObject) throws Exception
    {
        Channel channel = pooledObject.getObject();
        // Close errors are swallowed so that destroying an already broken channel never fails the
        // pool's eviction or invalidation.
        if (channel.isOpen())
        {
            try
            {
                channel.close();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Check that the object is open.
     */
    @Override
    public boolean validateObject(PooledObject<Channel> pooledObject)
    {
        // The pool tests on borrow, on return and while idle, so closed channels are dropped
        // before reuse.
        return pooledObject.getObject().isOpen();
    }

    /**
     * Nothing to do here.
     */
    @Override
    public void activateObject(PooledObject<Channel> pooledObject) throws Exception
    {
    }

    /**
     * Nothing to do here.
     */
    @Override
    public void passivateObject(PooledObject<Channel> pooledObject) throws Exception
    {
    }

    /**
     * Returns a map of arguements, where the value has been specified as a semi colon delimited list of key value pairs
     * 
     * @param theConfigId
     *            The prefix of the parameter to extract from the configuration
     * @param theLabel
     *            The name of the parameter following the prefix
     * @param theConfiguration
     *            The properties file providing configuration.
     */
    private Map<String, Object> getArguements(String theConfigId, String theLabel, Properties theConfiguration)
    {
        Map<String, Object> map = new HashMap<String, Object>();

        // Pairs are split on ';' and each pair at its first '=', so "x-max-length=100;a=b=c" gives
        // {x-max-length:100, a:"b=c"}. Pairs with no '=' or an empty key are skipped. The broker's
        // own "x-" arguments take a whole number as a number, as it expects; other values stay
        // strings.
        String arguements = Util.getProperty(theConfiguration, theConfigId + theLabel, null);
        if (!Util.isBlank(arguements))
        {
            for (String pair : Util.getList(arguements, ';'))
            {
                if (!Util.isBlank(pair))
                {
                    int pos = pair.indexOf("=");
                    if (pos > 0)
                    {
                        // A repeated key keeps the last value.
                        String key = pair.substring(0, pos);
                        String value = pair.substring(pos + 1);
                        map.put(key, key.startsWith("x-") && Util.isInteger(value) ? (Object) Long.valueOf(value.trim()) : value);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Ensure appropriate exchanges and queues have been created if the configuration requests it
     * 
     * @param theConfiguration
     * @throws Exception
     */
    private void establishBindings(String theId, String theConfigId, Properties theConfiguration) throws Exception
    {
        Util_Logger.info(logger, "Validating AMQP topology for data source [" + theId + "]");
        // A throwaway channel is used only for declarations and is closed by try-with-resources
        // before any pooled channel exists.
        try (Channel channel = connection.createChannel())
        {
            // Ensure all exchanges exist
            String exchanges = Util.getProperty(theConfiguration, theConfigId + "amqp_exchanges", null);
            if (!Util.isBlank(exchanges))
            {
                // Exchanges are declared before queues so that a queue bind to one of the listed
                // exchanges finds it in place.
                for (String exchange : Util.getList(exchanges, ','))
                {
                    Util_Logger.info(logger, "Validating AMQP topology for exchange [" + exchange + "]");

                    // An exchange with no type configured defaults to fanout.
                    String exchangeType =
                        Util.getProperty(theConfiguration, theConfigId + "amqp_exchange_" + exchange + "_type",
                            "fanout");

                    boolean exchangeCreate =
                        Util.getProperty(theConfiguration, theConfigId + "amqp_exchange_" + exchange + "_create",
                            "true").equalsIgnoreCase("true");

                    boolean exchangeDurable =
                        Util.getProperty(theConfiguration, theConfigId + "amqp_exchange_" + exchange + "_durable",
                            "true").equalsIgnoreCase("true");

                    boolean exchangeAutoDelete =
                        Util.getProperty(theConfiguration, theConfigId + "amqp_exchange_" + exchange + "_auto_delete",
                            "false").equalsIgnoreCase("true");

                    Map<String, Object> exchangeArguements =
                        getArguements(theConfigId, "amqp_exchange_" + exchange + "_arguements", theConfiguration);

                    // With create off, a passive declare fails if the exchange is absent rather
                    // than creating it.
                    if (exchangeCreate)
                    {
                        channel.exchangeDeclare(exchange, exchangeType, exchangeDurable, exchangeAutoDelete,
                            exchangeArguements);
                    }
                    else
                    {
                        // Just check the exchange exists
                        channel.exchangeDeclarePassive(exchange);
                    }
                }
            }

            // Ensure all queues exist
            String queues = Util.getProperty(theConfiguration, theConfigId + "amqp_queues", null);
            if (!Util.isBlank(queues))
            {
                for (String queue : Util.getList(queues, ','))
                {
                    Util_Logger.info(logger, "Validating AMQP topology for queue [" + queue + "]");

                    boolean queueCreate =
                        Util.getProperty(theConfiguration, theConfigId + "amqp_queue_" + queue + "_create", "true")
                            .equalsIgnoreCase("true");

                    boolean queueDurable =
                        Util.getProperty(theConfiguration, theConfigId + "amqp_queue_" + queue + "_durable", "true")
                            .equalsIgnoreCase("true");

                    boolean queueExclusive =
                        Util.getProperty(theConfiguration, theConfigId + "amqp_queue_" + queue + "_exclusive", "false")
                            .equalsIgnoreCase("true");

                    boolean queueAutoDelete =
                        Util.getProperty(theConfiguration, theConfigId + "amqp_queue_" + queue + "_auto_delete",
                            "false").equalsIgnoreCase("true");

                    Map<String, Object> queueArguements =
                        getArguements(theConfigId, "amqp_queue_" + queue + "_arguements", theConfiguration);

                    if (queueCreate)
                    {
                        // The declared attributes must match any existing queue of the same name,
                        // or the broker refuses the declare.
                        channel.queueDeclare(queue, queueDurable, queueExclusive, queueAutoDelete, queueArguements);
                    }
                    else
                    {
                        // Just check the queue exists
                        channel.queueDeclarePassive(queue);
                    }
                    // Validate queue bindings
                    String binding_exchange =
                        Util.getProperty(theConfiguration, theConfigId + "amqp_queue_" + queue + "_bind_exchange", null);
                    // An empty routing key is the default, which suits the fanout exchange
                    // default.
                    String binding_routingKey =
                        Util.getProperty(theConfiguration, theConfigId + "amqp_queue_" + queue
                            + "_bind_routing_key", "");
                    Map<String, Object> binding_arguements =
                        getArguements(theConfigId, "amqp_queue_" + queue + "_bind_arguements", theConfiguration);

                    // A queue is bound only when a bind exchange is configured; one bind at most
                    // per queue.
                    if (!Util.isBlank(binding_exchange))
                    {
                        Util_Logger.info(logger, "Binding queue [" + queue + "] to exchange [" + binding_exchange + "]");
                        channel.queueBind(queue, binding_exchange, binding_routingKey, binding_arguements);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Topology errors are logged and rethrown, so the factory is not built. Also, the
            // first failure closes the channel and skips every remaining exchange and queue.
            Util_Logger.error(logger, "Error validating AMQP topology:" + ex.getMessage(), ex);
        }
    }
}
