// Stand-in: not the code of any outside service. A small working replacement, on this machine, for
// the Azure managed identity endpoints (the VM's instance metadata, and the container's MSI_ENDPOINT
// with its MSI_SECRET) and for a Key Vault, as the AZURE_KEY_VAULT data vault calls them: a token
// for the vault's resource, then GET /secrets/<name> with that token, answered from the secrets the
// stand-in was started with.
//   java -cp "$CP" standin.AzureKeyVaultStandIn <port> <msi secret> NAME=VALUE...
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AzureKeyVaultStandIn extends StandInServer {

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public AzureKeyVaultStandIn(int port, String msiSecret, Map<String, String> secrets) throws IOException {
        super(port);
        // the VM's identity answers a caller that says it asks the metadata service
        handle("/metadata/identity/oauth2/token", x -> token(x, "true".equals(x.getRequestHeaders().getFirst("Metadata"))));
        // the container's identity answers a caller that holds its secret
        handle("/msi/token", x -> token(x, msiSecret.equals(x.getRequestHeaders().getFirst("X-IDENTITY-HEADER"))));
        handle("/secrets/", x -> {
            String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
            String value = secrets.get(x.getRequestURI().getPath().substring("/secrets/".length()));
            // Tokens issued here never expire, though expires_on gives an hour; Key Vault refuses
            // expired tokens and requests without api-version, which is not checked here.
            if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                reply(x, 401, "application/json", "{\"error\":{\"code\":\"Unauthorized\"}}");
            } else if (value == null) {
                reply(x, 404, "application/json", "{\"error\":{\"code\":\"SecretNotFound\"}}");
            } else {
                reply(x, 200, "application/json", new Gson().toJson(Map.of("value", value,
                        "attributes", Map.of("updated", System.currentTimeMillis() / 1000))));
            }
        });
    }

    private void token(HttpExchange x, boolean allowed) throws IOException {
        if (!allowed || !"https://vault.azure.net".equals(query(x).get("resource"))) {
            reply(x, 400, "application/json", "{\"error\":\"invalid_request\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        reply(x, 200, "application/json", "{\"access_token\":\"" + token + "\",\"expires_on\":"
                + (System.currentTimeMillis() / 1000 + 3600) + "}");
    }

    public static void main(String[] args) throws Exception {
        runUntilStopped(new AzureKeyVaultStandIn(Integer.parseInt(args[0]), args[1], StandInArgs.pairs(args, 2)));
    }
}
