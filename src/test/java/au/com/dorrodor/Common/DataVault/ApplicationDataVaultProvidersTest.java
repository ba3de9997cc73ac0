package au.com.dorrodor.Common.DataVault;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Application.ConfigurationManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.AWSSecretsManagerStandIn;
import standin.AzureKeyVaultStandIn;
import standin.ConjurStandIn;
import standin.GoogleSecretManagerStandIn;
import standin.StandInServer;

/**
 * Each cloud vault behind the properties-file vault, in an application started from
 * data_vaults.properties, against its stand-in: the key that the first vault lacks comes from the
 * cloud vault; then, with another server of the same kind at the vault's address, the credential
 * that the vault holds is refused and the value stays as written.
 */
class ApplicationDataVaultProvidersTest {

    interface StandIn {
        StandInServer start(String theSecretKey, Map<String, String> theSecrets) throws Exception;
    }

    @BeforeAll
    static void localVault() throws Exception {
        // The path is relative to the working folder, and target must already exist.
        Files.writeString(Path.of("target/vault_local.properties"), "LOCAL_KEY=local\n");
    }

    private static void resolve(String theVault, StandIn theStandIn) throws Exception {
        // Set before init, so the configuration read by init sees it.
        System.setProperty("cloud.vault", theVault);
        try (StandInServer first = theStandIn.start("vault-secret-1", Map.of("CLOUD_KEY", "from-" + theVault))) {
            ApplicationManager am = ApplicationManager.getInstance();
            am.init("data_vaults.properties", "vaulttest", "1.0", "vault", ApplicationDataVaultProvidersTest.class, am.buildStartOptions());
            // vault_both joins the local vault's value and the cloud vault's value.
            assertEquals("local+from-" + theVault, ConfigurationManager.getInstance().getProperties().getProperty("vault_both"));
        }
        // This server uses the same port as the first one, so the first must be closed before it
        // starts. The placeholder is left as written rather than raising an error.
        try (StandInServer other = theStandIn.start("vault-secret-2", Map.of("CLOUD_KEY", "from-" + theVault))) {
            assertEquals("local+${vault:CLOUD_KEY}", ConfigurationManager.getInstance().getProperties().getProperty("vault_both"));
        }
    }

    @Test
    void azureKeyVaultThroughTheVirtualMachineIdentity() throws Exception {
        resolve("azure", (k, s) -> new AzureKeyVaultStandIn(19601, k, s).start());
    }

    @Test
    void awsSecretsManagerThroughTheInstanceRole() throws Exception {
        // the other server checks the signature with another secret key
        resolve("aws", (k, s) -> new AWSSecretsManagerStandIn(19602, "ap-southeast-2", "vault-role", "AKIAVAULT", k, "vault/secret", s).start());
    }

    @Test
    void googleSecretManagerThroughTheInstanceServiceAccount() throws Exception {
        // k is not passed here, so both servers of this kind start with the same arguments.
        resolve("google", (k, s) -> new GoogleSecretManagerStandIn(19603, "vault@vault.iam.gserviceaccount.com", "vault", s).start());
    }

    @Test
    void conjurThroughTheHostsApiKey() throws Exception {
        resolve("conjur", (k, s) -> new ConjurStandIn(19604, "vault", "host/vault", "vault-api-key", s).start());
    }
}
