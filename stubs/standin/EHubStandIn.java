// Stand-in: not the code of any outside service. A small working replacement, on this machine, for
// the message hub API behind an EHUB data source (fsConnectionEHub): the folders of ApiStandIn are
// its queues, so a message is given as an object is (POST <queue>, its media type kept, as the
// data source's putFile sends it) and gets the next number as its docId and messageContextId.
// GET <queue>/retrieveMessageMetadata reports the waiting messages, GET <queue>/retrieveMessage
// answers the oldest one with its media type, GET <queue>/acknowledgeMessage/{docId} removes it.
// Credentials are checked as ApiStandIn does.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EHubStandIn extends ApiStandIn {

    private static final Pattern CALL = Pattern.compile("(.*)/(retrieveMessageMetadata|retrieveMessage|acknowledgeMessage/([^/]+))");

    public EHubStandIn(int port, String theAuthProvider, String theUser, String theSecret) throws IOException {
        super(port, theAuthProvider, theUser, theSecret);
    }

    @Override
    protected void serve(HttpExchange exchange, String thePath) throws IOException {
        Matcher call = CALL.matcher(thePath);
        if (!call.matches() || !exchange.getRequestMethod().equals("GET")) {
            super.serve(exchange, thePath);
            return;
        }
        Map<String, Item> queue = folder(call.group(1));
        synchronized (queue) {
            if (call.group(3) != null) {
                boolean acknowledged = queue.remove(call.group(3)) != null;
                reply(exchange, acknowledged ? 200 : 404, "text/plain", (acknowledged ? "Acknowledged " : "No message ") + call.group(3));
            } else if (call.group(2).equals("retrieveMessage")) {
                Item oldest = queue.isEmpty() ? null : queue.values().iterator().next();
                if (oldest != null)
                    reply(exchange, 200, oldest.type, oldest.content);
                else
                    reply(exchange, 404, "text/plain", "No message waiting");
            } else {
                JsonArray details = new JsonArray();
                for (JsonElement file : list(call.group(1))) {
                    JsonObject message = new JsonObject();
                    message.add("docId", file.getAsJsonObject().get("name"));
                    message.add("messageContextId", file.getAsJsonObject().get("name"));
                    details.add(message);
                }
                JsonObject report = new JsonObject();
                report.addProperty("resultCount", details.size());
                report.add("messageDetails", details);
                JsonObject answer = new JsonObject();
                answer.add("queueReport", report);
                reply(exchange, 200, "application/json", answer.toString());
            }
        }
    }

    /** java standin.EHubStandIn port BASIC user password | APIKEY name value | NONE */
    public static void main(String[] args) throws Exception {
        runUntilStopped(new EHubStandIn(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "", args.length > 3 ? args[3] : ""));
    }
}
