// Stand-in: not the code of any outside service. A small working replacement, on this machine, for
// the AWS instance metadata service (a session token, the region and the temporary credentials of
// an instance role), the ECS task metadata and credentials endpoints, and Secrets Manager's
// GetSecretValue, as the AWS_SECRETS_MANAGER data vault calls them. The credentials it hands out
// are the access key it was started with and a session token of its own; GetSecretValue checks the
// request's SigV4 signature with that secret key, and the session token, and answers the secret it
// was started with (a JSON object of its NAME=VALUE pairs).
//   java -cp "$CP" standin.AWSSecretsManagerStandIn <port> <region> <role> <access key id> <secret key> <secret id> NAME=VALUE...
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import uk.co.lucasweb.aws.v4.signer.HttpRequest;
import uk.co.lucasweb.aws.v4.signer.Signer;
import uk.co.lucasweb.aws.v4.signer.credentials.AwsCredentials;
import uk.co.lucasweb.aws.v4.signer.hash.Sha256;

public class AWSSecretsManagerStandIn extends StandInServer {

    private final Set<String> metadataTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> sessionTokens = ConcurrentHashMap.newKeySet();

    public AWSSecretsManagerStandIn(int port, String region, String role, String accessKeyId, String secretKey, String secretId,
            Map<String, String> secrets) throws IOException {
        super(port);
        handle("/latest/api/token", x -> {
            if (!"PUT".equals(x.getRequestMethod()) || x.getRequestHeaders().getFirst("X-aws-ec2-metadata-token-ttl-seconds") == null) {
                reply(x, 400, "text/plain", "Bad Request");
                return;
            }
            String token = UUID.randomUUID().toString();
            // Tokens never expire here, whatever TTL is asked; those of EC2 expire after it.
            metadataTokens.add(token);
            reply(x, 200, "text/plain", token);
        });
        handle("/latest/meta-data/", x -> {
            String path = x.getRequestURI().getPath();
            if (!metadataTokens.contains(String.valueOf(x.getRequestHeaders().getFirst("X-aws-ec2-metadata-token")))) {
                reply(x, 401, "text/plain", "Unauthorized");
            } else if (path.equals("/latest/meta-data/placement/region")) {
                reply(x, 200, "text/plain", region);
            } else if (path.equals("/latest/meta-data/iam/security-credentials/" + role)) {
                credentials(x, accessKeyId, secretKey);
            } else {
                // This includes the role listing at security-credentials/, which EC2 answers with
                // the role name.
                reply(x, 404, "text/plain", "Not Found");
            }
        });
        // the task metadata (ECS_CONTAINER_METADATA_URI_V4 is http://<this>/v4/<id>) and the
        // credentials (AWS_CONTAINER_CREDENTIALS_RELATIVE_URI is /v2/credentials/<id>) of a container
        handle("/v4/", x -> reply(x, 200, "application/json", "{\"AvailabilityZone\":\"" + region + "a\"}"));
        handle("/v2/credentials/", x -> credentials(x, accessKeyId, secretKey));
        handle("/", x -> {
            byte[] body = body(x);
            String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
            Signer.Builder signer = Signer.builder().awsCredentials(new AwsCredentials(accessKeyId, secretKey)).region(region);
            String signed = auth.replaceAll(".*SignedHeaders=([^,]*).*", "$1");
            for (String header : signed.split(";")) {
                signer.header(header, String.valueOf(x.getRequestHeaders().getFirst(header)));
            }
            String expected = signer.build(new HttpRequest(x.getRequestMethod(), x.getRequestURI()), "secretsmanager",
                    Sha256.get(new String(body, StandardCharsets.UTF_8), StandardCharsets.UTF_8)).getSignature();
            JsonObject request = new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            // X-Amz-Date is not checked against the clock here, whereas AWS rejects stale
            // requests.
            if (!Arrays.asList(signed.split(";")).contains("host") || !auth.equals(expected)) {
                reply(x, 400, "application/x-amz-json-1.1", "{\"__type\":\"InvalidSignatureException\"}");
            } else if (!sessionTokens.contains(String.valueOf(x.getRequestHeaders().getFirst("X-Amz-Security-Token")))) {
                reply(x, 400, "application/x-amz-json-1.1", "{\"__type\":\"UnrecognizedClientException\"}");
            } else if (!"secretsmanager.GetSecretValue".equals(x.getRequestHeaders().getFirst("X-Amz-Target"))
                    || request == null || !request.has("SecretId") || !secretId.equals(request.get("SecretId").getAsString())) {
                // Only GetSecretValue with the exact secret id is answered; Secrets Manager also
                // takes an ARN.
                reply(x, 400, "application/x-amz-json-1.1", "{\"__type\":\"ResourceNotFoundException\"}");
            } else {
                reply(x, 200, "application/x-amz-json-1.1", new Gson().toJson(Map.of("Name", secretId,
                        "SecretString", new Gson().toJson(secrets), "CreatedDate", System.currentTimeMillis() / 1000.0)));
            }
        });
    }

    private void credentials(HttpExchange x, String accessKeyId, String secretKey) throws IOException {
        String token = UUID.randomUUID().toString();
        // Session tokens never expire here, unlike the temporary credentials of AWS.
        sessionTokens.add(token);
        reply(x, 200, "application/json", new Gson().toJson(Map.of("Code", "Success", "AccessKeyId", accessKeyId,
                "SecretAccessKey", secretKey, "Token", token,
                "Expiration", Instant.now().truncatedTo(ChronoUnit.SECONDS).plusSeconds(3600).toString())));
    }

    public static void main(String[] args) throws Exception {
        runUntilStopped(new AWSSecretsManagerStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4], args[5],
                StandInArgs.pairs(args, 6)));
    }
}
