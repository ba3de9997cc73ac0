// Stand-in: not the code of any outside service. A small working replacement, on this machine, for a
// Conjur server as the CONJUR data vault calls it: a login and its API key give an access token,
// with which the variables of the account are read, answered from the secrets it was started with.
//   java -cp "$CP" standin.ConjurStandIn <port> <account> <login> <api key> NAME=VALUE...
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ConjurStandIn extends StandInServer {

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public ConjurStandIn(int port, String account, String login, String apiKey, Map<String, String> secrets) throws IOException {
        super(port);
        // POST /authn/<account>/<login>/authenticate with the API key as body
        handle("/authn/", x -> {
            String[] path = x.getRequestURI().getRawPath().split("/");
            if (path.length == 5 && path[2].equals(account) && URLDecoder.decode(path[3], StandardCharsets.UTF_8).equals(login)
                    && path[4].equals("authenticate") && new String(body(x), StandardCharsets.UTF_8).equals(apiKey)) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                reply(x, 200, "text/plain", token);
            } else {
                reply(x, 401, "text/plain", "Unauthorized");
            }
        });
        // GET /secrets/<account>/variable/<name> with Authorization: Token token="<Base64 of the token>"
        handle("/secrets/", x -> {
            String[] path = x.getRequestURI().getRawPath().split("/");
            String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
            String token = auth.matches("Token token=\"[A-Za-z0-9+/=]*\"")
                    ? new String(Base64.getDecoder().decode(auth.substring(13, auth.length() - 1)), StandardCharsets.UTF_8) : null;
            String value = path.length == 5 && path[2].equals(account) && path[3].equals("variable")
                    ? secrets.get(URLDecoder.decode(path[4], StandardCharsets.UTF_8)) : null;
            // Tokens issued here never expire, unlike Conjur access tokens, which last only
            // minutes.
            if (token == null || !tokens.contains(token)) {
                reply(x, 401, "text/plain", "Unauthorized");
            } else if (value == null) {
                reply(x, 404, "text/plain", "Variable not found");
            } else {
                reply(x, 200, "text/plain", value);
            }
        });
    }

    public static void main(String[] args) throws Exception {
        runUntilStopped(new ConjurStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3], StandInArgs.pairs(args, 4)));
    }
}
