package au.com.dorrodor.Common.DataVault;

import java.util.Date;

/**
 * Temporary credentials from the EC2 instance metadata or the ECS credentials endpoint.
 */
class AWSKeyResponse {
    /**
     * Field names follow the keys of the AWS temporary credentials JSON, capitals included.
     */
    String AccessKeyId;
    String SecretAccessKey;
    String Token;
    Date Expiration;
}
