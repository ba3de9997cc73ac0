/*
 * Builds and holds the list of secret-store providers that configuration lookups consult.
 * loadConfigFromProperties turns flat data_vault_* properties into a DataVaultConfig. configure
 * creates one provider per DataVault, either by matching its id against the built-in provider
 * classes or by loading the named class, initialises each, and then assigns the new list in one
 * step. getValue asks the providers in list order and returns the first non-null answer. configure
 * is synchronized, but getValue and isEnabled are not: they read whichever list configure last
 * assigned, and that list is not changed after assignment.
 */
package au.com.dorrodor.Common.DataVault;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton holding the application's data vaults. A value asked for is taken from the first
 * vault that holds it.
 */
public class ApplicationDataVaultManager {

    private static Logger logger = LoggerFactory.getLogger(ApplicationDataVaultManager.class);

    /**
     * The providers a DataVault can name by id
     */
    private static final Class<?>[] PROVIDERS = {
        ApplicationDataVaultProviderPropertiesFile.class,
        ApplicationDataVaultProviderAzureKeyVault.class,
        ApplicationDataVaultProviderAWSSecretsManager.class,
        ApplicationDataVaultProviderGoogleSecretsManager.class,
        ApplicationDataVaultProviderConjur.class
    };

    /**
     * Empty until configure succeeds, so until then isEnabled is false and getValue logs a warning
     * and returns null for every key.
     */
    private List<ApplicationDataVaultProviderInt> itsVaults = new ArrayList<>();

    private ApplicationDataVaultManager() {
    }

    /**
     * Holder idiom: the single instance is created by class initialisation the first time
     * getInstance is called.
     */
    private static class SingletonHolder {
        private static ApplicationDataVaultManager instance = new ApplicationDataVaultManager();
    }

    public static ApplicationDataVaultManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Load the data vaults from properties: data_vaults lists their names, and each name N has
     * data_vault_N_provider, _reference, _auth_method, _service_context, _auth_login, _api_key,
     * _expiry_seconds, _metadata_url, _container_credentials_url and _secrets_manager_url. Null when
     * no vault is listed.
     */
    public static DataVaultConfig loadConfigFromProperties(Properties p) {
        String names = Util.getProperty(p, "data_vaults", null);
        if (Util.isBlank(names)) {
            return null;
        }
        DataVaultConfig rc = new DataVaultConfig();
        // Each comma-separated name is trimmed and becomes part of a property prefix: data_vaults
        // = "main, aws" reads data_vault_main_provider, then data_vault_aws_provider, and so on. A
        // name listed twice gives two vaults with the same settings.
        for (String name : Util.getColumns(names, ',')) {
            String prefix = "data_vault_" + name.trim() + "_";
            DataVault vault = new DataVault();
            vault.Name = name.trim();
            vault.Provider = Util.getProperty(p, prefix + "provider", null);
            vault.Reference = Util.getProperty(p, prefix + "reference", null);
            vault.AuthMethod = Util.getProperty(p, prefix + "auth_method", null);
            vault.ServiceContext = Util.getProperty(p, prefix + "service_context", null);
            vault.AuthLogin = Util.getProperty(p, prefix + "auth_login", null);
            vault.API_Key = Util.getProperty(p, prefix + "api_key", null);
            vault.MetadataURL = Util.getProperty(p, prefix + "metadata_url", null);
            vault.ContainerCredentialsURL = Util.getProperty(p, prefix + "container_credentials_url", null);
            vault.SecretsManagerURL = Util.getProperty(p, prefix + "secrets_manager_url", null);
            String expiry = Util.getProperty(p, prefix + "expiry_seconds", null);
            // A missing or non-integer expiry leaves ExpirySeconds null rather than failing.
            if (Util.isInteger(expiry)) {
                vault.ExpirySeconds = Integer.parseInt(expiry);
            }
            rc.Vaults.add(vault);
        }
        return rc;
    }

    /**
     * Create and initialise the configured vaults, replacing any before; null disables the vaults
     */
    public synchronized void configure(DataVaultConfig theConfig) throws Exception {
        // Providers are collected in a local list and assigned only at the end, so if any provider
        // fails to be created or initialised, the exception leaves the previous vaults in place.
        List<ApplicationDataVaultProviderInt> vaults = new ArrayList<>();
        if (theConfig != null && theConfig.Vaults != null) {
            for (DataVault vault : theConfig.Vaults) {
                ApplicationDataVaultProviderInt provider = createProvider(vault);
                provider.initialise(vault);
                vaults.add(provider);
                Util_Logger.info(logger, "Initialised data vault [" + vault.Name + "] of type " + provider.getId());
            }
        }
        // A null config, or one with no Vaults, assigns an empty list, which disables lookups.
        itsVaults = vaults;
    }

    private ApplicationDataVaultProviderInt createProvider(DataVault theVault) throws Exception {
        if (Util.isBlank(theVault.Provider)) {
            throw new Exception("Missing provider for data vault [" + theVault.Name + "]");
        }
        // Every built-in class is constructed just to read its id, and ids match ignoring case, so
        // "aws_secrets_manager" selects the provider whose id is AWS_SECRETS_MANAGER.
        for (Class<?> c : PROVIDERS) {
            ApplicationDataVaultProviderInt provider = (ApplicationDataVaultProviderInt)c.getDeclaredConstructor().newInstance();
            if (provider.getId().equalsIgnoreCase(theVault.Provider)) {
                return provider;
            }
        }
        // With no id match, Provider is taken as a fully qualified class name;
        // ClassNotFoundException or ClassCastException propagates out of configure.
        return (ApplicationDataVaultProviderInt)Class.forName(theVault.Provider).getDeclaredConstructor().newInstance();
    }

    public boolean isEnabled() {
        return !itsVaults.isEmpty();
    }

    /**
     * The value of the key in the first vault that holds it, or null
     */
    public String getValue(String theKey) {
        // Vaults are asked in configuration order; a vault that returns null, because the key is
        // missing or unreadable, passes the key on to the next vault.
        for (ApplicationDataVaultProviderInt vault : itsVaults) {
            String value = vault.getValue(theKey);
            if (value != null) {
                return value;
            }
        }
        Util_Logger.warning(logger, "Unable to find data vault value [" + theKey + "]");
        return null;
    }
}
