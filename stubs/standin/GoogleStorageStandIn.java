// Stand-in: not Google's code. A small working replacement, on this machine, for Google Cloud
// Storage as the GOOGLE data source (fsConnectionGoogle) uses it, which can't be reached from here:
// the token URL of the metadata server (setting token_url) and the storage JSON API calls the
// connection makes (list with prefix/delimiter, object metadata, media download, media upload,
// delete, copyTo). It keeps the objects it is given in memory, in the buckets named at its start,
// issues random access tokens to a request with "Metadata-Flavor: Google" and serves storage calls
// only to a bearer token it issued that has not expired.
//   java -cp "$CP" standin.GoogleStorageStandIn <port> <bucket>...
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class GoogleStorageStandIn extends StandInServer {

    public static final String TOKEN_PATH = "/computeMetadata/v1/instance/service-accounts/";
    private static final int TOKEN_SECONDS = 3600;

    private record StoredObject(byte[] data, String contentType, Date updated) {}

    /** Issued access tokens and when each expires (ms) */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, StoredObject>> buckets = new ConcurrentHashMap<>();

    public GoogleStorageStandIn(int port, String... bucketNames) throws IOException {
        super(port);
        for (String bucket : bucketNames) {
            buckets.put(bucket, new ConcurrentSkipListMap<>());
        }
        // Any account name before /token gets a token here, while the real metadata server answers
        // only default and the instance's own service accounts.
        handle(TOKEN_PATH, this::token);
        handle("/storage/v1/b/", exchange -> storage(exchange, false));
        handle("/upload/storage/v1/b/", exchange -> storage(exchange, true));
    }

    public static void main(String[] args) throws Exception {
        runUntilStopped(new GoogleStorageStandIn(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length)));
    }

    /** GET .../service-accounts/<account>/token */
    private void token(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/token")) {
            reply(exchange, 404, "text/plain", "Not found");
        } else if (!"Google".equals(exchange.getRequestHeaders().getFirst("Metadata-Flavor"))) {
            reply(exchange, 403, "text/plain", "Missing Metadata-Flavor: Google header");
        } else {
            String token = UUID.randomUUID().toString();
            tokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000L);
            json(exchange, 200, Map.of("access_token", token, "expires_in", TOKEN_SECONDS, "token_type", "Bearer"));
        }
    }

    /** /[upload/]storage/v1/b/<bucket>/o[/<object>[/copyTo/b/<bucket>/o/<object>]] */
    private void storage(HttpExchange exchange, boolean upload) throws IOException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Long expiry = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (expiry == null || expiry < System.currentTimeMillis()) {
            error(exchange, 401, "Invalid Credentials");
            return;
        }
        String[] path = exchange.getRequestURI().getRawPath().substring((upload ? "/upload" : "").length() + "/storage/v1/b/".length()).split("/");
        for (int i = 0; i < path.length; i++) {
            path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
        }
        Map<String, StoredObject> bucket = buckets.get(path[0]);
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange);
        if (bucket == null || path.length < 2 || !"o".equals(path[1])) {
            error(exchange, 404, "The specified bucket does not exist.");
        } else if (upload && "POST".equals(method) && path.length == 2 && "media".equals(query.get("uploadType"))) {
            String name = query.get("name");
            bucket.put(name, new StoredObject(body(exchange), exchange.getRequestHeaders().getFirst("Content-Type"), new Date()));
            json(exchange, 200, metadata(path[0], name, bucket.get(name)));
        } else if (!upload && "GET".equals(method) && path.length == 2) {
            list(exchange, path[0], bucket, query.getOrDefault("prefix", ""), query.get("delimiter"));
        } else if (upload || path.length < 3 || !bucket.containsKey(path[2])) {
            error(exchange, 404, "No such object: " + path[0] + "/" + (path.length < 3 ? "" : path[2]));
        } else if ("GET".equals(method) && path.length == 3) {
            StoredObject object = bucket.get(path[2]);
            if ("media".equals(query.get("alt"))) {
                reply(exchange, 200, object.contentType(), object.data());
            } else {
                json(exchange, 200, metadata(path[0], path[2], object));
            }
        } else if ("DELETE".equals(method) && path.length == 3) {
            bucket.remove(path[2]);
            reply(exchange, 204, null, new byte[0]);
        } else if ("POST".equals(method) && path.length == 8 && "copyTo".equals(path[3]) && "b".equals(path[4]) && "o".equals(path[6])) {
            Map<String, StoredObject> destination = buckets.get(path[5]);
            if (destination == null) {
                error(exchange, 404, "The specified bucket does not exist.");
                return;
            }
            StoredObject source = bucket.get(path[2]);
            destination.put(path[7], new StoredObject(source.data(), source.contentType(), new Date()));
            json(exchange, 200, metadata(path[5], path[7], destination.get(path[7])));
        } else {
            error(exchange, 400, "Unsupported call " + method + " " + exchange.getRequestURI().getPath());
        }
    }

    /** The objects whose names start with the prefix; with a delimiter, deeper names as prefixes */
    private void list(HttpExchange exchange, String bucketName, Map<String, StoredObject> bucket, String prefix, String delimiter) throws IOException {
        List<Map<String, Object>> items = new ArrayList<>();
        TreeSet<String> prefixes = new TreeSet<>();
        for (Map.Entry<String, StoredObject> object : bucket.entrySet()) {
            if (!object.getKey().startsWith(prefix)) {
                continue;
            }
            int end = delimiter == null || delimiter.isEmpty() ? -1 : object.getKey().indexOf(delimiter, prefix.length());
            if (end < 0) {
                items.add(metadata(bucketName, object.getKey(), object.getValue()));
            } else {
                prefixes.add(object.getKey().substring(0, end + delimiter.length()));
            }
        }
        Map<String, Object> listing = new LinkedHashMap<>();
        listing.put("kind", "storage#objects");
        if (!prefixes.isEmpty()) {
            listing.put("prefixes", prefixes);
        }
        if (!items.isEmpty()) {
            listing.put("items", items);
        }
        json(exchange, 200, listing);
    }

    /**
     * Gives only these fields; the real object resource also carries generation, metageneration,
     * timeCreated, md5Hash, crc32c and more.
     */
    private static Map<String, Object> metadata(String bucket, String name, StoredObject object) {
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("kind", "storage#object");
        metadata.put("id", bucket + "/" + name);
        metadata.put("name", name);
        metadata.put("bucket", bucket);
        metadata.put("contentType", object.contentType());
        metadata.put("size", String.valueOf(object.data().length));
        metadata.put("updated", rfc3339.format(object.updated()));
        return metadata;
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        json(exchange, status, Map.of("error", Map.of("code", status, "message", message)));
    }

    private static void json(HttpExchange exchange, int status, Object value) throws IOException {
        reply(exchange, status, "application/json; charset=UTF-8", new Gson().toJson(value));
    }
}
