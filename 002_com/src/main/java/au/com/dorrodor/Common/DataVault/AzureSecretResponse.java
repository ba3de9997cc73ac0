package au.com.dorrodor.Common.DataVault;

/**
 * Key Vault secret; attributes.updated is in epoch seconds.
 */
class AzureSecretResponse {
    String value;
    Attributes attributes;

    static class Attributes {
        /**
         * Epoch seconds, not milliseconds: multiply by 1000 before making a Date.
         */
        long updated;
    }
}
