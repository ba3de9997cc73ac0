/*
 * Factory that builds a SignalR event notification source for a given event source id, passing the
 * provider name SIGNALR to its base class.
 */
package au.com.dorrodor.Common.FileSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class fsEventNotificationFactorySignalR extends fsEventNotificationFactoryBase {

    private static Logger logger = LoggerFactory.getLogger(fsEventNotificationFactorySignalR.class);

    public fsEventNotificationFactorySignalR() {
        super("SIGNALR");
    }

    @Override
    public fsEventNotificationInt createInstance(String theEventSourceId) throws Exception {
        return new fsEventNotificationSignalR(theEventSourceId);
    }
}
