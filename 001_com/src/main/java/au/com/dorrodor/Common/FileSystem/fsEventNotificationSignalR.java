/*
 * Receives server-pushed events from a SignalR hub over long polling and turns each one into an
 * fsEventData queued through the base class. The constructor reads the hub URL and the event names
 * to subscribe from FilesystemManager configuration keyed by the event source id. start builds the
 * connection, installs a reconnect handler and one handler per subscribed event name, then
 * connects. stop clears isActive so the reconnect handler stops retrying. An optional JSON
 * transform for the event source reshapes each payload before it becomes event parameters.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.JSON.JsonTransformManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.google.gson.JsonObject;
import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.TransportEnum;
import com.microsoft.signalr.TypeReference;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class fsEventNotificationSignalR extends fsEventNotificationBase {

    /**
     * Transform id looked up together with the event source id. When a transform is configured,
     * every incoming payload passes through it.
     */
    public static final String JSON_EVENT_TRANSFORM_ID = "signalr_event_transform";

    private static Logger logger = LoggerFactory.getLogger(fsEventNotificationSignalR.class);

    private String itsSignalRNotificationURL;
    private List<String> itsSubscribedEvents;

    private HubConnection hubConnection;
    /**
     * Volatile because the close callback may read it on another thread while start and stop write
     * it.
     */
    private volatile boolean isActive;

    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
    public fsEventNotificationSignalR(String theEventSourceId) {
        super(theEventSourceId);
        FilesystemManager fm = FilesystemManager.getInstance();
        itsSignalRNotificationURL = fm.getConfig(theEventSourceId + "_notification_url", null);
        // The value is read with ',' as the separator and lists the SignalR event names that start
        // subscribes to. Blank entries are skipped there.
        itsSubscribedEvents = Util.getList(fm.getConfig(theEventSourceId + "_susbcribed_events", null), ',');
    }

    @Override
    public void start() {
        Util_Logger.info(logger, "Starting SignalR event notification on URL [" + itsSignalRNotificationURL + "]");
        isActive = true;
        // A new connection is built on every start call. The close handler restarts the connection
        // held in this field instead of calling start, so handlers are not registered again.
        hubConnection = HubConnectionBuilder.create(itsSignalRNotificationURL).withTransport(TransportEnum.LONG_POLLING).build();
        // Reconnects after a 5 second pause whenever the connection closes, unless stop was called.
        // The restarted start is not awaited, so a failure there is not reported here.
        hubConnection.onClosed(e -> {
             // e may be null on a normal close, so its message is only read when present.
             Util_Logger.errorNoRaise(logger, "Detected SignalR service disconnection for data source [" + getEventSourceId() + "]: " + (e != null ? e.getMessage() : "normal close"), e);
             // Pause a bit
             try {
                 // The pause runs on the thread that delivered the close callback, and an
                 // interrupt only cuts it short.
                 Thread.sleep(5000);
             } catch (Exception ex) { }
             if (isActive) {
                 Util_Logger.info(logger, "Restarting SignalR service connection for data source [" + getEventSourceId() + "]");
                 hubConnection.start();
             }
        });
        // Define the Type for mapping the events
        Type theType = new TypeReference<Map<String, String>>(){}.getType();
        // Subscribe to the handlers for events from the server
        try {
            // If reading the list or any registration throws, the error is logged and the loop
            // ends, but the connection is still started with whatever handlers were already added.
            for (String curSub : itsSubscribedEvents) {                
                if (Util.isBlank(curSub) == false) {
                    Util_Logger.info(logger, "Subscribing to SignalR event [" + curSub + "] for event source [" + getEventSourceId() + "]");
                    // The subscription name becomes the event id, so bindings and consumers can
                    // tell which SignalR event produced the event.
                    hubConnection.on(curSub, (notification) -> {
                        Map<String, String> m = (Map<String, String>)notification;
                        try {                            
                            // Check to see if we need to transform the event to match the generic solution type
                            JsonObject t = null;
                            try {
                                // A lookup failure is treated as no transform, and the payload is
                                // used as received.
                                t = JsonTransformManager.getInstance().getTransform(getEventSourceId(), JSON_EVENT_TRANSFORM_ID);
                            } catch (Exception noTransform) { } // none is configured for this event source
                            if (t != null) {
                                // Converts the map to JSON text, then to a JsonObject, runs it
                                // through the transform, and turns the result back into a string
                                // map using theType.
                                m = (Map<String, String>)JsonUtilities.fromJson(new JsonUtilities().transformJson(JsonUtilities.getJsonObjectFromString(JsonUtilities.toJson(m)), t, null), theType);
                            }
                            // Log the contents of the message
                            Util_Logger.info(logger, "Received new event [" + curSub + "] solution type with " + m.size() + " parameters");
                            for (Map.Entry<String, String> i : m.entrySet()) {
                                Util_Logger.info(logger, "     Param " + i.getKey() + " : " + i.getValue());
                            }
                            // Create the notification event
                            fsEventData id = new fsEventData();
                            id.setEventId(curSub);
                            id.setEventSourceId(getEventSourceId());
                            // Every payload entry becomes an event parameter, and so a JEXL
                            // variable for listener bindings.
                            for (Map.Entry<String, String> i : m.entrySet()) {
                                id.addEventParameter(i.getKey(), i.getValue());
                            }
                            // Any failure while building or queuing the event is logged. Only that
                            // notification is lost, and the handler keeps receiving later ones.
                            addNewFileEvent(id);
                        } catch (Exception e) {
                            Util_Logger.errorNoRaise(logger, "Error processing new signalR event: " + e.getMessage(), e);
                        }
                    }, theType);                    
                }
            }
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, "Unable to extract SignalR event subscriptions for data source [" + getEventSourceId() + "]" + e.getMessage(), e);
        }
        // Blocks until the first connection attempt finishes. start does not catch a failure here,
        // so it reaches the caller.
        hubConnection.start().blockingAwait();
    }

    @Override
    public void stop() {
        // Cleared before stopping so the close callback triggered by this stop does not reconnect
        // after its pause.
        isActive = false;
        // Null when start was never called.
        if (hubConnection != null) {
            try {
                hubConnection.stop();
            } catch (Exception e) {
                Util_Logger.errorNoRaise(logger, "Error stopping SignalR HubConnection for data source [" + getEventSourceId() + "]: " + e.getMessage(), e);
            }
        }
    }

}
