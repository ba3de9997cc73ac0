package au.com.dorrodor.Common.API;

/**
 * *****************************************************************************
 * Internal POJO used to represent credentials to the web API *
 * *
 *****************************************************************************
 */
class PasswordCredentials {

    /**
     * Carries the old and new password together, so the update can check the old one before
     * applying the new one.
     */
    public String Username;
    public String OldPassword;

    public String NewPassword;
}
