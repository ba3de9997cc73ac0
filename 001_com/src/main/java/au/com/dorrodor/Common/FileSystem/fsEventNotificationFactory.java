/*
 * Process-wide registry that maps provider names to factories creating event notification sources.
 * The private constructor registers the SignalR, AMQP and WebSocket providers.
 */
package au.com.dorrodor.Common.FileSystem;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class fsEventNotificationFactory  {

    private static Logger logger = LoggerFactory.getLogger(fsEventNotificationFactory.class);

    private Map<String, fsEventNotificationFactoryInt> itsProviders = new HashMap<String, fsEventNotificationFactoryInt>();
    
    private fsEventNotificationFactory() {
        registerFactory(new fsEventNotificationFactorySignalR());
        registerFactory(new fsEventNotificationFactoryAMQP());
        registerFactory(new fsEventNotificationFactoryWebSocket());
    }

    /**
     * The holder class defers building the singleton until the first getInstance call, and class
     * initialization builds it exactly once.
     */
    private static class SingletonHolder {
        private static fsEventNotificationFactory instance = new fsEventNotificationFactory();
    }

    public static fsEventNotificationFactory getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * A provider registered under an existing name replaces the earlier one.
     */
    public void registerFactory(fsEventNotificationFactoryInt theProducer) {
        itsProviders.put(theProducer.getName(), theProducer);
    }

    /**
     * The id is upper-cased before lookup, so amqp matches a provider named AMQP and only
     * upper-case names can be found. An unknown id returns null, and a null id throws
     * NullPointerException.
     */
    public fsEventNotificationFactoryInt getFactory(String theId) {
        return itsProviders.get(theId.toUpperCase());
    }

}
