package au.com.dorrodor.Common.DataVault;

/**
 * Secret Manager secret version; payload.data is Base64.
 */
class GoogleSecretResponse {
    Payload payload;

    static class Payload {
        /**
         * Base64 text; decode it to get the secret's bytes.
         */
        String data;
    }
}
