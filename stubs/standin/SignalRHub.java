// Stand-in: not the code of any outside service. A small working replacement, on this machine, for
// an ASP.NET Core SignalR hub as the SignalR Java client (com.microsoft.signalr) reaches it over the
// long-polling transport, the one the SIGNALR event source (fsEventNotificationSignalR) tells it to
// use: negotiate, the polls, the handshake and the pings the client posts, and stop (DELETE). Each
// event it is given (send, or POST <hub>/send/<event name> with the event's JSON object as body) is
// kept for every connection that has done its handshake and delivered on its next poll as an
// invocation of that name (the reply says for how many). The event source sends no credentials, so
// none are checked.
//
//     java -cp "$CP" standin.SignalRHub <port> [<hub path>, default /hub]
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SignalRHub extends StandInServer {

    private static final String RECORD_SEPARATOR = "\u001e";
    /** A poll with nothing to deliver is answered with a ping after this long. */
    private static final int POLL_SECONDS = 10;

    /** One client connection: what is kept for it until its next poll. */
    private static class Connection {
        final BlockingQueue<String> outbox = new LinkedBlockingQueue<>();
        volatile boolean polled, handshaken, closed;
    }

    /** By connection token, from negotiate until stop. */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();

    public SignalRHub(int port, String hubPath) throws IOException {
        super(port);
        handle(hubPath + "/negotiate", this::negotiate);
        handle(hubPath + "/send/", exchange -> {
            String eventName = exchange.getRequestURI().getPath().substring(hubPath.length() + 6);
            int kept = send(eventName, new String(body(exchange), StandardCharsets.UTF_8));
            reply(exchange, 202, "text/plain", eventName + " kept for " + kept + " connection(s)\n");
        });
        handle(hubPath, this::transport);
    }

    /**
     * Gives the hub an event: an invocation of the event name with the JSON object as argument.
     * Returns the number of connections it is kept for.
     */
    public int send(String eventName, String eventJson) {
        JsonObject invocation = new JsonObject();
        invocation.addProperty("type", 1);
        invocation.addProperty("target", eventName);
        JsonArray arguments = new JsonArray();
        arguments.add(JsonParser.parseString(eventJson).getAsJsonObject());
        invocation.add("arguments", arguments);
        int kept = 0;
        for (Connection connection : connections.values()) {
            if (connection.handshaken && !connection.closed) {
                connection.outbox.add(invocation + RECORD_SEPARATOR);
                kept++;
            }
        }
        return kept;
    }

    private void negotiate(HttpExchange exchange) throws IOException {
        // Only negotiateVersion=1 is answered here, while ASP.NET Core also serves a negotiate
        // without it, as version 0.
        if (!"POST".equals(exchange.getRequestMethod()) || !"1".equals(query(exchange).get("negotiateVersion"))) {
            reply(exchange, 400, "text/plain", "negotiate is a POST with negotiateVersion=1");
            return;
        }
        String token = UUID.randomUUID().toString();
        connections.put(token, new Connection());
        JsonObject transport = new JsonObject();
        transport.addProperty("transport", "LongPolling");
        JsonArray formats = new JsonArray();
        formats.add("Text");
        transport.add("transferFormats", formats);
        // Only long polling in the Text format is offered; ASP.NET Core by default also lists
        // WebSockets and ServerSentEvents.
        JsonArray transports = new JsonArray();
        transports.add(transport);
        JsonObject negotiated = new JsonObject();
        negotiated.addProperty("negotiateVersion", 1);
        negotiated.addProperty("connectionId", UUID.randomUUID().toString());
        negotiated.addProperty("connectionToken", token);
        negotiated.add("availableTransports", transports);
        reply(exchange, 200, "application/json", negotiated.toString());
    }

    /** The long-polling transport: GET polls, POST sends, DELETE stops the connection. */
    private void transport(HttpExchange exchange) throws IOException {
        String token = query(exchange).get("id");
        Connection connection = token == null ? null : connections.get(token);
        if (connection == null) {
            reply(exchange, 404, "text/plain", "No connection with the id " + token);
            return;
        }
        switch (exchange.getRequestMethod()) {
            case "GET":
                poll(exchange, token, connection);
                break;
            case "POST":
                for (String record : new String(body(exchange), StandardCharsets.UTF_8).split(RECORD_SEPARATOR)) {
                    receive(connection, JsonParser.parseString(record).getAsJsonObject());
                }
                reply(exchange, 200, null, "");
                break;
            case "DELETE":
                connection.closed = true;
                connection.outbox.add("");
                reply(exchange, 202, null, "");
                break;
            default:
                reply(exchange, 405, null, "");
        }
    }

    private void poll(HttpExchange exchange, String token, Connection connection) throws IOException {
        if (!connection.polled) {
            // The first poll opens the transport and is answered at once.
            connection.polled = true;
            reply(exchange, 200, "text/plain", "");
            return;
        }
        String first;
        try {
            first = connection.outbox.poll(POLL_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (connection.closed) {
            connections.remove(token);
            reply(exchange, 204, null, "");
            return;
        }
        // An idle poll ends in a ping after 10 s here; ASP.NET Core sends its keep-alive ping
        // every 15 s by default.
        StringBuilder records = new StringBuilder(first == null ? "{\"type\":6}" + RECORD_SEPARATOR : first);
        for (String record; (record = connection.outbox.poll()) != null; ) {
            records.append(record);
        }
        reply(exchange, 200, "text/plain", records.toString());
    }

    /** A record the client sends: first the handshake, then pings and a close. */
    private void receive(Connection connection, JsonObject record) {
        if (!connection.handshaken) {
            boolean json = record.has("protocol") && "json".equals(record.get("protocol").getAsString())
                    && record.has("version") && record.get("version").getAsInt() == 1;
            // A refused handshake leaves the connection open here, where ASP.NET Core closes it
            // after the error response.
            connection.outbox.add((json ? "{}" : "{\"error\":\"Only the json protocol, version 1, is served\"}") + RECORD_SEPARATOR);
            connection.handshaken = json;
        } else if (record.has("type") && record.get("type").getAsInt() == 7) {
            connection.closed = true;
            connection.outbox.add("");
        }
    }

    public static void main(String[] args) throws Exception {
        runUntilStopped(new SignalRHub(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "/hub"));
    }
}
