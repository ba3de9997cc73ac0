/*
 * Factory that builds a WebSocket event notification source for an event source id, passing the
 * provider name WEBSOCKET to its base class. The source reads its own settings when it is
 * constructed.
 */
package au.com.dorrodor.Common.FileSystem;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class fsEventNotificationFactoryWebSocket extends fsEventNotificationFactoryBase {

    private static Logger logger = LoggerFactory.getLogger(fsEventNotificationFactoryWebSocket.class);
    
    private Properties itsConfig;

    /**
     * Constructor.
     */
    public fsEventNotificationFactoryWebSocket() {
        super("WEBSOCKET");
    }

    @Override
    public fsEventNotificationInt createInstance(String theEventSourceId) throws Exception {
        return new fsEventNotificationWebSocket(theEventSourceId);
    }
}
