package au.com.dorrodor.Common.DataVault;

/**
 * Body of a Secrets Manager GetSecretValue request.
 */
class AWSSecretRequest {
    String SecretId;
    /**
     * Picks which version of the secret is returned, such as AWSCURRENT.
     */
    String VersionStage;
}
