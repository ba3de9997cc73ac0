package au.com.dorrodor.Common.DataVault;

/**
 * A store of secrets that configuration values name as ${vault:KEY}.
 */
public interface ApplicationDataVaultProviderInt {

    /**
     * The provider id that a DataVault's Provider setting names, e.g. PROPERTIES_FILE
     */
    String getId();

    /**
     * Connect to the vault described by the configuration; fails when it cannot be reached
     */
    void initialise(DataVault theConfig) throws Exception;

    /**
     * The secret held under the key, or null when there is none or it cannot be read
     */
    String getValue(String theKey);
}
