// Stand-in: not the code of any outside service. A small working replacement, on this machine, for
// the REST API behind an API data source (fsConnectionAPI) and the receiver of a WEBHOOK data source
// (fsConnectionWebhook): a URL path is a folder of objects. POST <folder> keeps the body and its
// media type as a new object, named by the next number (1, 2, ...), and answers that name;
// GET <folder> lists its objects as [{name, size, modified}]; GET, HEAD and DELETE <folder>/<name>
// fetch, check and remove one. Every call must carry the credentials the stand-in was started with:
// BASIC (an Authorization header) or APIKEY (a query parameter), as the data source's auth_provider
// sends them; NONE takes all.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class ApiStandIn extends StandInServer {

    /** An object kept: its content, media type and when it was given */
    protected static class Item {
        final byte[] content;
        final String type;
        final Date modified = new Date();

        Item(byte[] theContent, String theType) {
            content = theContent;
            type = theType;
        }
    }

    /** The objects of each folder, in the order they were given */
    private final Map<String, Map<String, Item>> folders = new ConcurrentHashMap<>();
    private final String authProvider;
    private final String user;
    private final String secret;
    private int lastNumber;

    /** theAuthProvider BASIC (theUser, theSecret: user and password), APIKEY (key name and value) or NONE */
    public ApiStandIn(int port, String theAuthProvider, String theUser, String theSecret) throws IOException {
        super(port);
        authProvider = theAuthProvider.toUpperCase();
        user = theUser;
        secret = theSecret;
        handle("/", exchange -> {
            if (authorised(exchange))
                serve(exchange, exchange.getRequestURI().getPath().replaceAll("/+$", ""));
            else
                reply(exchange, 401, "text/plain", "Missing or wrong credentials");
        });
    }

    private boolean authorised(HttpExchange exchange) {
        if (authProvider.equals("BASIC"))
            return ("Basic " + Base64.getEncoder().encodeToString((user + ":" + secret).getBytes(StandardCharsets.UTF_8)))
                    .equals(exchange.getRequestHeaders().getFirst("Authorization"));
        if (authProvider.equals("APIKEY"))
            return secret.equals(query(exchange).get(user));
        return authProvider.equals("NONE");
    }

    /** The objects of a folder (created empty when first named) */
    protected Map<String, Item> folder(String thePath) {
        return folders.computeIfAbsent(thePath, p -> new LinkedHashMap<>());
    }

    /** Keeps an object under the next number as its name, which it returns */
    protected synchronized String add(String theFolder, byte[] theContent, String theType) {
        String name = String.valueOf(++lastNumber);
        synchronized (folder(theFolder)) {
            folder(theFolder).put(name, new Item(theContent, theType));
        }
        return name;
    }

    /** The objects of a folder as [{name, size, modified}] */
    protected JsonArray list(String theFolder) {
        JsonArray files = new JsonArray();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        synchronized (folder(theFolder)) {
            for (Map.Entry<String, Item> e : folder(theFolder).entrySet()) {
                JsonObject file = new JsonObject();
                file.addProperty("name", e.getKey());
                file.addProperty("size", e.getValue().content.length);
                file.addProperty("modified", format.format(e.getValue().modified));
                files.add(file);
            }
        }
        return files;
    }

    /** Answers a call on thePath (without a trailing '/') once its credentials are checked */
    protected void serve(HttpExchange exchange, String thePath) throws IOException {
        String method = exchange.getRequestMethod();
        int slash = thePath.lastIndexOf('/');
        Map<String, Item> parent = folder(thePath.substring(0, Math.max(slash, 0)));
        Item item;
        synchronized (parent) {
            item = method.equals("DELETE") ? parent.remove(thePath.substring(slash + 1)) : parent.get(thePath.substring(slash + 1));
        }
        if (method.equals("POST"))
            reply(exchange, 200, "text/plain", add(thePath, body(exchange), exchange.getRequestHeaders().getFirst("Content-Type")));
        else if (item != null)
            reply(exchange, 200, item.type, method.equals("GET") ? item.content : new byte[0]);
        else if (method.equals("GET"))
            reply(exchange, 200, "application/json", list(thePath).toString());
        else
            reply(exchange, 404, "text/plain", "No object " + thePath);
    }

    /** java standin.ApiStandIn port BASIC user password | APIKEY name value | NONE */
    public static void main(String[] args) throws Exception {
        runUntilStopped(new ApiStandIn(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "", args.length > 3 ? args[3] : ""));
    }
}
