// Stand-in: not the code of any outside service. A small working replacement, on this machine, for
// the Google Compute Engine metadata server (the access token of the instance's service account)
// and for Secret Manager (the latest version of a secret of a project, read with that token), as
// the GOOGLE_SECRETS_MANAGER data vault calls them, answered from the secrets it was started with.
//   java -cp "$CP" standin.GoogleSecretManagerStandIn <port> <service account> <project> NAME=VALUE...
package standin;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleSecretManagerStandIn extends StandInServer {

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public GoogleSecretManagerStandIn(int port, String serviceAccount, String project, Map<String, String> secrets) throws IOException {
        super(port);
        String accounts = "/computeMetadata/v1/instance/service-accounts/";
        handle(accounts, x -> {
            String account = x.getRequestURI().getPath().substring(accounts.length()).replaceAll("/token$", "");
            if (!"Google".equals(x.getRequestHeaders().getFirst("Metadata-Flavor"))) {
                reply(x, 403, "text/plain", "Missing Metadata-Flavor:Google header.");
            } else if (!account.equals("default") && !account.equals(serviceAccount) || !x.getRequestURI().getPath().endsWith("/token")) {
                reply(x, 404, "text/plain", "Not Found");
            } else {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                reply(x, 200, "application/json", new Gson().toJson(Map.of("access_token", token, "expires_in", 3599, "token_type", "Bearer")));
            }
        });
        String prefix = "/v1/projects/" + project + "/secrets/";
        handle("/v1/projects/", x -> {
            String path = x.getRequestURI().getPath();
            String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
            // Only the latest version is served; a numbered version, which Secret Manager also
            // answers, gives 404 here.
            String name = path.startsWith(prefix) && path.endsWith("/versions/latest:access")
                    ? path.substring(prefix.length(), path.length() - "/versions/latest:access".length()) : null;
            // Tokens never expire here, though expires_in gives about an hour.
            if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                reply(x, 401, "application/json", "{\"error\":{\"code\":401,\"status\":\"UNAUTHENTICATED\"}}");
            } else if (name == null || !secrets.containsKey(name)) {
                reply(x, 404, "application/json", "{\"error\":{\"code\":404,\"status\":\"NOT_FOUND\"}}");
            } else {
                reply(x, 200, "application/json", new Gson().toJson(Map.of("name", prefix.substring(4) + name + "/versions/1",
                        "payload", Map.of("data", Base64.getEncoder().encodeToString(secrets.get(name).getBytes(StandardCharsets.UTF_8))))));
            }
        });
    }

    public static void main(String[] args) throws Exception {
        runUntilStopped(new GoogleSecretManagerStandIn(Integer.parseInt(args[0]), args[1], args[2], StandInArgs.pairs(args, 3)));
    }
}
