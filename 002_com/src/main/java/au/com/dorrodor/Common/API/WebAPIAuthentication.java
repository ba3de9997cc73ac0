package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Authentication.IdentitySession;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeJSON;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebSecurityAuthenticationEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ****************************************************************************
 * Implements the web API to get or create an authenticated session *
 * *
 *
 * @POST /api/authentication *
 ****************************************************************************
 */
@WebPath("/api/authentication")
public class WebAPIAuthentication {

    private static Logger logger = LoggerFactory.getLogger(WebAPIAuthentication.class);

    /**
     * ********************************************************************
     * Web API endpoint to authenticate a user and create a session *
     *
     * @param theUserCredentials The user details to use for login *
     * @return The authenticated session as JSON data *
     * @throws java.lang.Exception *
     ********************************************************************
     */
    @WebPOST(Action = AuthorisationActionEnum.READ, Authentication = WebSecurityAuthenticationEnum.PUBLIC)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String login(@WebParam(source = "_body", mandatory = true,
            validator = WebParamValidatorTypeJSON.class) UserCredentials theUserCredentials) throws Exception {
        IdentitySession session = null;

        // Get the manager
        AuthenticationManager manager = AuthenticationManager.getInstance();
        // This check must come before authenticating, because otherwise the call would fail
        // further in with a less clear error.
        if (!manager.isEnabled()) {
            throw new Exception("Authentication Manager is not configured");
        }

        // Authenticate the user
        session = manager.authenticateUser(theUserCredentials.Username, theUserCredentials.Password);

        // Did we log on?
        if (Util.isBlank(session.SessionKey)) {
            // A session with a blank key means the credentials were rejected. This assumes
            // authenticateUser never returns null; a null session would throw a
            // NullPointerException here.
            throw new Exception("Login failed");
        }

        // Return the authentication session
        return JsonUtilities.toJson(session);
    }

    /**
     * ********************************************************************
     * Web API endpoint to get a list of all active sessions *
     *
     * @return Response as String *
     * @throws Exception *
     ********************************************************************
     */
    @WebGET(AdminAccessOnly = true, Path = "sessions", Action = AuthorisationActionEnum.READ,
            Authentication = WebSecurityAuthenticationEnum.AUTHENTICATED)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getSessions() throws Exception {
        // Get the manager
        AuthenticationManager manager = AuthenticationManager.getInstance();
        // Listing sessions needs an enabled manager, admin rights and an authenticated caller, per
        // the annotation above.
        if (!manager.isEnabled()) {
            throw new Exception("Authentication Manager is not configured");
        }

        // Return session list
        return JsonUtilities.listToJson(manager.getSessions());
    }
}
