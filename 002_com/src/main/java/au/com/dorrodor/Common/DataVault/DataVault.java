package au.com.dorrodor.Common.DataVault;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Settings of one data vault. Provider is the id of one of the providers (PROPERTIES_FILE,
 * AZURE_KEY_VAULT, AWS_SECRETS_MANAGER, GOOGLE_SECRETS_MANAGER, CONJUR) or the class name of
 * another ApplicationDataVaultProviderInt; the other settings are read by the provider. The
 * addresses of the cloud providers' services (blank: the address each provider names) are
 * MetadataURL (Azure, AWS, Google), ContainerCredentialsURL and SecretsManagerURL (AWS, %s the region).
 */
@XStreamAlias("DataVault")
public class DataVault {
    public String Name;
    /**
     * Matched ignoring case against the built-in ids before being tried as a class name.
     */
    public String Provider;
    public String Reference;
    public String AuthMethod;
    public String ServiceContext;
    public String AuthLogin;
    public String API_Key;
    /**
     * Null when unset or, from properties, not an integer.
     */
    public Integer ExpirySeconds;
    public String MetadataURL;
    public String ContainerCredentialsURL;
    public String SecretsManagerURL;
}
