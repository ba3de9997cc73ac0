package au.com.dorrodor.Common.DataVault;

import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebHelper;
import au.com.dorrodor.Common.Web.WebHttpResponse;
import au.com.dorrodor.Common.Web.WebRequestConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.lucasweb.aws.v4.signer.HttpRequest;
import uk.co.lucasweb.aws.v4.signer.Signer;
import uk.co.lucasweb.aws.v4.signer.credentials.AwsCredentials;
import uk.co.lucasweb.aws.v4.signer.hash.Sha256;

/**
 * Obtains temporary credentials from the runtime environment (EC2 instance metadata
 * or ECS container credentials) and extracts a key:value pair from the configured
 * secret. Only the specified key value is returned.
 * Currently the only authenication scheme is VMMI (Virtual Machine Managed Identity).
 * In this scheme there is no requirement to supply service credentials (clientId, 
 * clientSecret etc). It is purely based on the runtime credentials of the associated VM.
 *
 */
public class ApplicationDataVaultProviderAWSSecretsManager implements ApplicationDataVaultProviderInt {
    private static Logger logger = LoggerFactory.getLogger(ApplicationDataVaultProviderAWSSecretsManager.class);
    private static final String ID = "AWS_SECRETS_MANAGER";
    private static final String AUTH_METHOD_VMMI = "VMMI";

    private DataVault Config;
    private ApplicationDataVaultToken Token;
    private String Region;
    private String MetaAccessToken;

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public void initialise(DataVault theConfig) throws Exception {
        // Validate our config
        if (Util.isBlank(theConfig.Reference)) {
            // These checks only log; processing continues, and a missing AuthMethod fails later in
            // getToken when it calls toUpperCase.
            Util_Logger.error(logger, "URL reference is not defined for AWS Secrets Manager ["+theConfig.Name+"]");
        }
        if (Util.isBlank(theConfig.AuthMethod)) {
            Util_Logger.error(logger, "Auth Method is not defined for AWS Secrets Manager ["+theConfig.Name+"]");
        }        
        if (Util.isBlank(theConfig.ServiceContext)) {
            Util_Logger.error(logger, "Service context is not defined for AWS Secrets Manager ["+theConfig.Name+"]");
        }

        // Get the bearer token
        Config = theConfig;
        Token = getToken();

        // Raise error if we failed to get the bearer token
        if (Token == null) {
            throw new Exception("Failed to initialise AWS Secrets Manager ["+Config.Name+"]");
        }
    }

    /**
     * Returns null on any failure instead of throwing; the token string is
     * "accessKeyId:secretAccessKey:sessionToken".
     */
    private ApplicationDataVaultToken getToken() {
        ApplicationDataVaultToken token = null;

        // Based on authentication method run the appropriate handler
        if (Config.AuthMethod.toUpperCase().startsWith(AUTH_METHOD_VMMI)) {
            HttpURLConnection connection = null;
            try {
                URL url;
                
                // This variable is present only under ECS; when it is absent the code assumes an
                // EC2 instance and uses the instance metadata service.
                final String containerUri = System.getenv("AWS_CONTAINER_CREDENTIALS_RELATIVE_URI");
                String metadataURL = Util.isBlank(Config.MetadataURL, "http://169.254.169.254");
                
                if (null == containerUri) {
                    // We are running in an EC2 instance. First we need to get a session ID from
                    //  the AWS Instance Metadata Service (IMDS) to determine the instance region
                    url = new URL(metadataURL + "/latest/api/token");
                    connection = WebHelper.getHttpURLConnection(url, "PUT", new WebRequestConfig() {
                        @Override
                        public void configure(HttpURLConnection huc) {
                            huc.setRequestProperty("X-aws-ec2-metadata-token-ttl-seconds", "21600");
                        }
                    });
                    // Read the json response into an object
                    WebHttpResponse response = WebHelper.readResponse(connection);
                    // Raise error if we failed to get the token
                    if (response.ReturnCode != 200) {
                        throw new Exception("URL " + url.getPath() + " HTTP Response code " + response.ReturnCode);
                    }

                    MetaAccessToken=response.Body;
                    
                    // Disconnect
                    connection.disconnect();
                    
                }
                
                // Retrieve the region from the instance metadata or the ECS task metadata
                if (null == containerUri) {
                    url = new URL(metadataURL + "/latest/meta-data/placement/region");
                } else {
                    // Under ECS the region comes from the task metadata, whose availability zone
                    // is parsed below.
                    url = new URL(System.getenv("ECS_CONTAINER_METADATA_URI_V4")+ "/task");
                }
                // Connect to the region endpoint
                connection = WebHelper.getHttpURLConnection(url, "GET", new WebRequestConfig() {
                    @Override
                    public void configure(HttpURLConnection huc) {
                        // Under ECS MetaAccessToken is still null when this header is set.
                        huc.setRequestProperty("X-aws-ec2-metadata-token", MetaAccessToken);
                    }
                });
                WebHttpResponse response = WebHelper.readResponse(connection);
                Util_Logger.info(logger,"response: "+response.Body);
                // Raise error if we failed to get the region
                if (response.ReturnCode != 200) {
                    throw new Exception("URL " + url.getPath() + " HTTP Response code " + response.ReturnCode);
                }
                if (null == containerUri) {
                    Region = response.Body;
                } else {
                    // Region is the availability zone without its trailing letter
                    AWSContainerMeta meta = JsonUtilities.fromJson(response.Body, AWSContainerMeta.class);
                    if (null != meta.AvailabilityZone) {
                        // Drops the last character, e.g. "ap-southeast-2a" becomes
                        // "ap-southeast-2". If the zone is missing, Region stays unset and later
                        // secret calls go to a host containing "null".
                        Region = meta.AvailabilityZone.substring(0, meta.AvailabilityZone.length()-1);
                    }
                }
                // Disconnect
                connection.disconnect();

                // Now connect to retrieve our credentials
                if (null == containerUri) {
                    // Set URL to retrieve the credentials
                    url = new URL(metadataURL + "/latest/meta-data/iam/security-credentials/" + Config.ServiceContext);
                } else {
                    // The environment variable supplies only the path of the ECS credentials endpoint
                    url = new URL(Util.isBlank(Config.ContainerCredentialsURL, "http://169.254.170.2")+containerUri);
                }
                // Open connection to the credentials endpoint
                connection = WebHelper.getHttpURLConnection(url, "GET", new WebRequestConfig() {
                    @Override
                    public void configure(HttpURLConnection huc) {
                        huc.setRequestProperty("X-aws-ec2-metadata-token", MetaAccessToken);
                    }
                });
                response = WebHelper.readResponse(connection);
                // Raise error if we failed to get the credentials
                if (response.ReturnCode != 200) {
                    throw new Exception("URL " + url.getPath() + " HTTP Response code " + response.ReturnCode);
                }

                // Extract the response object into a JSON object
                AWSKeyResponse keyResponse = JsonUtilities.fromJson(response.Body, AWSKeyResponse.class);

                // Create a token object from this information
                token = new ApplicationDataVaultToken(
                    keyResponse.AccessKeyId+":"+
                    keyResponse.SecretAccessKey+":"+
                    keyResponse.Token, keyResponse.Expiration);

                // Disconnect
                connection.disconnect();

            } catch (Exception e) {
                Util_Logger.errorNoRaise(logger, "Error extracting managed identity token for AWS Secrets Manager : " + e.getMessage(), e);

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

        } else {
            Util_Logger.errorNoRaise(logger, "Detected unsupported Auth_Method [" + Config.AuthMethod + "] in AWS Secrets Manager ["+ Config.Name +"] configuration");
        }

        return token;
    }

    @Override
    public String getValue(String theKey) {
        String secret = null;

        // Do we have a token
        if (Token == null) {
            // No - Try to obtain a bearer token
            Token = getToken();
        } else {
            // Is the token valid
            if (Token.isExpired()) {
                // No - Try to obtain a new bearer token
                Token = getToken();
            }
        }

        // Do we have a valid token
        if (Token == null) {
            Util_Logger.errorNoRaise(logger, "Unable to extract AWS Secrets Manager secret ["+theKey+"] as authorisation token is unavailable");
        } else {

                HttpURLConnection connection = null;
                try {
                    // Set the required header details
                    OffsetDateTime time = OffsetDateTime.now(ZoneOffset.UTC);
                    // SigV4 basic timestamp format, e.g. 20240131T235959Z. The same string must go
                    // into both the signature and the X-Amz-Date header, or the signature will not
                    // match.
                    String theTimestampStr = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").format(time);
                    
                    // Create the POST parameter body
                    AWSSecretRequest request = new AWSSecretRequest();
                    request.SecretId = Config.Reference;
                    // Always requests the current version stage of the secret.
                    request.VersionStage = "AWSCURRENT";
                    final String thePayload = JsonUtilities.toJson(request);
                    
                    // The signature covers the SHA-256 of this exact payload; the bytes written
                    // later must be identical.
                    String payloadHash = Sha256.get(thePayload, Charset.forName("UTF-8"));

                    // Token holds accessKeyId:secretAccessKey:sessionToken
                    String[] columns = Util.getColumns(Token.getToken(), ':');
                    String accessKeyId = columns[0]; 
                    String secretAccessKey = columns[1];
                    final String theToken = columns[2];
                    
                    // The regional endpoint is built from Region, so it depends on the region
                    // lookup done in getToken. The Host header sent, and so signed, is host[:port].
                    URL url = new URL(String.format(Util.isBlank(Config.SecretsManagerURL, "https://secretsmanager.%s.amazonaws.com"), Region));
                    String host = url.getAuthority();
                    HttpRequest httpRequest = new HttpRequest("POST", url.toURI());
                    
                    // Sign the request using the signer builder
                    String signature = Signer.builder()
                            .awsCredentials(new AwsCredentials(accessKeyId, secretAccessKey))
                            .header("Host", host)
                            .header("X-Amz-Target","secretsmanager.GetSecretValue")
                            .header("Content-Type", "application/x-amz-json-1.1")
                            .header("X-Amz-Date", theTimestampStr)
                            .region(Region)
                            .build(httpRequest, "secretsmanager", payloadHash)
                            .getSignature();
                                    
                    // Create the connection
                    connection = WebHelper.getHttpURLConnection(url, httpRequest.getMethod(),  new WebRequestConfig() {
                        @Override
                        public void configure(HttpURLConnection huc) throws IOException {
                            huc.setRequestProperty("X-Amz-Target","secretsmanager.GetSecretValue");
                            huc.setRequestProperty("Content-Type", "application/x-amz-json-1.1");
                            huc.setRequestProperty("X-Amz-Date", theTimestampStr);
                            huc.setRequestProperty("x-amz-security-token", theToken);
                            huc.setRequestProperty("Authorization", signature);
                            // Content-Length is a character count; it equals the byte count only
                            // while the payload is ASCII.
                            huc.setRequestProperty("Content-Length", Integer.toString(thePayload.length()));
                            // The body is written inside configure, so the request is sent before
                            // readResponse runs.
                            huc.getOutputStream().write(thePayload.getBytes());
                        }
                    });
                    
                    // Read the json response into an object
                    WebHttpResponse response = WebHelper.readResponse(connection);

                    // Raise error if we failed to get the secret
                    if (response.ReturnCode != 200) {
                        throw new Exception("HTTP Response code " + response.ReturnCode);
                    }

                    // Extract the response object into a JSON object
                    AWSSecretResponse secretResponse = JsonUtilities.fromJson(response.Body, AWSSecretResponse.class);

                    // Pull the required key from the secret string
                    secret = JsonUtilities.getJsonMember(secretResponse.SecretString, theKey);
                    
                    // A blank value is treated as missing; the exception is caught below and null
                    // is returned.
                    if (Util.isBlank(secret)) {
                        throw new Exception("Key not found");
                    }
                    
                    Util_Logger.info(logger, "Successfully extracted secret ["+theKey+"] from AWS Secrets Manager ["+Config.Name+"], value last updated "+
                        Util.dateToStr(new Date( Double.valueOf(1000.0*secretResponse.CreatedDate).longValue()), "dd/MM/yyyy HH:mm:ss"));
                        
                    // Disconnect
                    connection.disconnect();

                } catch (Exception e) {
                    Util_Logger.errorNoRaise(logger, "Unable to extract AWS Secrets Manager secret ["+theKey+"]: " + e.getMessage(), e);
                    
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
        }

        return secret;
    }
}
