package au.com.dorrodor.Common.API;

/**
 * ****************************************************************************
 * Internal POJO used to represent credentials to a http target *
 * *
 ****************************************************************************
 */
class UserCredentials {

    /**
     * Username and password used by the login endpoint. A missing field arrives as null and is
     * passed on as is.
     */
    public String Username;
    public String Password;
}
