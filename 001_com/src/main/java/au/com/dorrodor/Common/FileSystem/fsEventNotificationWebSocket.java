/*
 * Receives events as JSON text messages over a WebSocket connection made through WebClient, turns
 * each one into an fsEventData and queues it through the base class. The constructor reads the
 * URL, proxy, reconnect wait, restart close codes, extra headers, auth provider and SSL choice
 * from FilesystemManager configuration keyed by the event source id. The instance is its own
 * WebSocket.Listener. start connects, and a failed start or an error reconnects after the
 * configured wait through restartService. A close reconnects only for listed status codes.
 * isActive gates every reconnect and is cleared by stop.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthInt;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Field;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class fsEventNotificationWebSocket extends fsEventNotificationBase implements WebSocket.Listener {

    private static Logger logger = LoggerFactory.getLogger(fsEventNotificationWebSocket.class);

    private String itsWebSocketURL;
    private Map<String, String> itsHeaderValues;
    private WebClient wsClient;
    private WebSocket wsConnection;
    /**
     * Delay before a reconnect attempt, in seconds. The configured default is 30.
     */
    private int waitBeforeReconnectSecs;
    /**
     * True from construction, so reconnects are allowed even before start. stop clears it, and
     * pending restart threads then give up.
     */
    private volatile boolean isActive;
    /**
     * Close status codes that trigger a reconnect. The list is empty unless configured.
     */
    private List<Integer> restartOnCloseCodes;
    
    /**
     * Constructor.
     * 
     * @param theEventSourceId
     * @throws Exception 
     */
    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
    public fsEventNotificationWebSocket(String theEventSourceId) throws Exception {
        super(theEventSourceId);
        FilesystemManager fm = FilesystemManager.getInstance();
        itsWebSocketURL = fm.getConfig(theEventSourceId + "_notification_url", null);
        String proxyHost = fm.getConfig(theEventSourceId + "_proxy_host", null);
        Integer proxyPort = null;
        if (Util.isBlank(proxyHost) == false) {
            // The port is read only when a host is set. A missing or non-numeric port makes
            // Integer.valueOf throw, which fails construction.
            proxyPort =  Integer.valueOf(fm.getConfig(theEventSourceId + "_proxy_port", null));
        }
        // A non-numeric value throws NumberFormatException here.
        waitBeforeReconnectSecs = Integer.valueOf(fm.getConfig(theEventSourceId + "_fail_wait_seconds", "30"));
        restartOnCloseCodes = new ArrayList<Integer>();
        String t = fm.getConfig(theEventSourceId + "_restart_close_codes", null);
        if (Util.isBlank(t) == false) {
            // Entries failing Util.isInteger are skipped, so 1006,abc,1011 yields 1006 and 1011.
            for (String x : Util.getList(t, ',')) {
                if (Util.isInteger(x)) {
                    restartOnCloseCodes.add(Integer.valueOf(x));
                }
            }
        }
        // Get the header values
        String headerValues = fm.getConfig(theEventSourceId + "_header_values", null);
        if (Util.isBlank(headerValues) == false) {
            // Create a case-insensitive map
            itsHeaderValues = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            // Each entry has the form name:value and is split at the first colon, so Auth:a:b
            // gives name Auth and value a:b. Names that differ only in case overwrite each other.
            for (String curHdr : Util.getList(headerValues, ',')) {
                // Ensure valid header
                if (Util.isBlank(curHdr) == false) {
                    int ix = curHdr.indexOf(":");
                    // A leading colon (empty name) or no colon at all fails construction with an
                    // exception.
                    if (ix > 0) {
                        String hname = curHdr.substring(0, ix);
                        String hvalue = curHdr.substring(ix + 1);
                        Util_Logger.debug(logger, "Detected WebSocket API header value [" + hname + "]");
                        itsHeaderValues.put(hname, hvalue);
                    } else {
                        throw new Exception ("Detected invalid API header value specification [" + curHdr + "] for WebSocket event source [" + theEventSourceId + "]");    
                    }
                }
            }
        }
        // Get the authentication provider
        WebClientAuthInt authProvider = fm.getWebAuthProvider(theEventSourceId);
        // Get any SSL override
        boolean useDefaultSsl = fm.getConfig(theEventSourceId + "_default_ssl_context", "true").equalsIgnoreCase("true") ? true : false;
        // Create the client
        wsClient = new WebClient().setUseDefaultSSLContext(useDefaultSsl).setAuthProvider(authProvider);
        // Setup the proxy if required
        if (proxyHost != null) {
            wsClient = wsClient.setProxy(proxyHost, proxyPort);
        }
        isActive = true;
    }

    /**
     * Schedules one reconnect attempt on a new thread. A 30 second wait is slept as 30000 ms.
     * isActive is checked both before scheduling and after the sleep, so a stop during the wait
     * cancels the attempt.
     */
    private void restartService() {
        if (isActive) {
            // Start in a new thread
            (new Thread(() -> {
                try {
                    Util_Logger.debug(logger, "Waiting " +  waitBeforeReconnectSecs + " seconds before attempting restart of WebSocket on event source [" + getEventSourceId() + "]");
                    Thread.sleep((waitBeforeReconnectSecs * 1000));
                } catch (Exception e) { }
                if (isActive) {
                    // start schedules another attempt when it fails, so attempts repeat once every
                    // wait period until a connection succeeds or stop is called.
                    start();
                }
            })).start();
        }
    }
    
    @Override
    public void start() {
        try {
            Util_Logger.info(logger, "Starting WebSocket event notification on URL [" + itsWebSocketURL + "]");
            // This object is passed as the listener, so the callbacks below receive the
            // connection's messages. itsHeaderValues is null when no headers are configured.
            wsConnection = wsClient.connectToWebSocket(itsWebSocketURL, itsHeaderValues, this);
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, "Unable to start WebSocket services to [" + itsWebSocketURL + "]: " + e.getMessage(), e);
            // Restart after waiting a period
            restartService();
        }
    }

    @Override
    public void stop() {
        // Mark as inactive so no restart on end of service
        isActive = false;
        if (wsConnection != null) {
            try {
                Util_Logger.info(logger, "Sending close signal to webSocket on event source [" + getEventSourceId() + "]");
                // 1000 is the WebSocket normal-closure code. Even if 1000 is listed in the restart
                // codes, onClose schedules nothing because isActive is already false.
                wsConnection.sendClose(1000, "Application shutdown");
            } catch (Exception e) {
                Util_Logger.errorNoRaise(logger, "Error stopping WebSocket for data source [" + getEventSourceId() + "]: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void onOpen(WebSocket webSocket) {
        Util_Logger.info(logger, "WebSocket connected using subprotocol " + webSocket.getSubprotocol());
        // The default implementation requests the first message. Without it no onText calls would
        // arrive.
        WebSocket.Listener.super.onOpen(webSocket);
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        if (data != null) {
            Util_Logger.debug(logger, "WebSocket received message " + data);
            try {
                // The text must be a JSON object with a messageDetails member. A message without
                // it is ignored, and a parse error is logged by the catch below.
                EventMessage t = JsonUtilities.fromJson(data.toString(), EventMessage.class);
                MessageDetails msg = t.messageDetails;
                if (msg != null) {
                    fsEventData newEvent = new fsEventData();
                    newEvent.setEventId(msg.eventId);
                    newEvent.setEventDate(msg.eventDate);
                    newEvent.setEventSourceId(getEventSourceId());
                    newEvent.setNotificationId(msg.messageContextId);
                    // Add the parameters from the payload
                    for (Field f : Arrays.asList(MessageDetails.class.getDeclaredFields())) {
                        if (f.get(msg) != null) {
                            newEvent.addEventParameter(f.getName(), f.get(msg).toString());
                        }
                    }                   
                    // Add any header parameters
                    if (itsHeaderValues != null) {
                        for (Map.Entry<String, String> i : itsHeaderValues.entrySet()) {
                            newEvent.addEventParameter(i.getKey(), i.getValue());
                        }
                    }
                    // Queue the new event
                    addNewFileEvent(newEvent);
                }
            } catch (Exception e) {
                Util_Logger.errorNoRaise(logger, "Error processing WebSocket message: " + e.getMessage(), e);
            }
        }
        // The default implementation requests the next message. Without this call no further
        // messages would be delivered.
        return WebSocket.Listener.super.onText(webSocket, data, last);
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
        // Every error schedules a reconnect, whatever its cause, as long as isActive is set.
        Util_Logger.errorNoRaise(logger, "Detected error on WebSocket: " + error.getMessage(), new Exception(error));
        // Restart after waiting a period
        restartService();
        WebSocket.Listener.super.onError(webSocket, error);
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
        Util_Logger.info(logger, "WebSocket closed with status [" + statusCode + "] and reason [" + reason + "]");
        // Check if the close code is in the restart list
        boolean toRestart = false;
        // With restart codes 1006 and 1011, a close with 1011 reconnects after the wait and a
        // close with 1000 does not.
        if (restartOnCloseCodes != null) {
            for(int i : restartOnCloseCodes) {
                if (statusCode == i) {
                    toRestart = true;
                    break;
                }
            }
        }
        // Check if restart required
        if (toRestart) {
            // Restart after waiting a period
            restartService();
        }
        return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
    }
    
    /**
     * JSON wrapper whose messageDetails member holds the event details.
     */
    class EventMessage {
        public MessageDetails messageDetails;                
    }
    
    /**
     * Fields are filled from JSON members of the same name. Through the reflection in onText they
     * also become event parameter names, so adding a field adds a parameter.
     */
    class MessageDetails {
        public String businessFunction;
        public String docId;
        public String eventId;
        public Date eventDate;
        public String market;
        public String messageContextId;
        public String messageType;
        public String priority;
        public String fromParticipant;
    }    

}
