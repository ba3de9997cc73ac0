/*
 * Factory that creates an AMQP event notification source for an event source id, passing the
 * provider name AMQP to its base class.
 */
package au.com.dorrodor.Common.FileSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class fsEventNotificationFactoryAMQP extends fsEventNotificationFactoryBase {

    private static Logger logger = LoggerFactory.getLogger(fsEventNotificationFactoryAMQP.class);

    public fsEventNotificationFactoryAMQP() {
        super("AMQP");
    }

    @Override
    public fsEventNotificationInt createInstance(String theEventSourceId) throws Exception {
        return new fsEventNotificationAMQP(theEventSourceId);
    }
}
