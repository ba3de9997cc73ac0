package au.com.dorrodor.Common.DataVault;

import java.util.Date;

/**
 * An access token of a vault and the time it expires (null: never).
 */
public class ApplicationDataVaultToken {

    private String itsToken;

    private Date itsExpiry;

    public ApplicationDataVaultToken(String theToken, Date theExpiry) {
        itsToken = theToken;
        // Copied, so a caller changing its Date cannot move the expiry.
        itsExpiry = theExpiry == null ? null : new Date(theExpiry.getTime());
    }

    public String getToken() {
        return itsToken;
    }

    public boolean isExpired() {
        // Expired from the expiry instant itself onwards; a null expiry never expires.
        return itsExpiry != null && !new Date().before(itsExpiry);
    }
}
