package au.com.dorrodor.Common.API;

/**
 * ****************************************************************************
 * Internal POJO used to represent login details to a http target *
 * *
 ****************************************************************************
 */
class LoginDetails {

    /**
     * Plain credential holder with no validation; either field may be null if the request omits
     * it.
     */
    public String Key;
    public String Password;
}
