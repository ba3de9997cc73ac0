package au.com.dorrodor.Common.DataVault;

/**
 * Secrets Manager GetSecretValue response: the secret (a JSON object of keys) and its creation
 * time in epoch seconds.
 */
class AWSSecretResponse {
    String SecretString;
    /**
     * A double because the service sends fractional seconds, e.g. 1.5 is 1500 ms.
     */
    double CreatedDate;
}
