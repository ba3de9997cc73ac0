package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeJSON;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebSecurityAuthenticationEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ****************************************************************************
 * Implements the web API to update a user's password *
 * *
 *
 * @POST /api/authentication/passwordupdate *
 ****************************************************************************
 */
@WebPath("/api/authentication/passwordupdate")
public class WebAPIPasswordUpdate extends WebAPIBaseClass {

    private static Logger logger = LoggerFactory.getLogger(WebAPIPasswordUpdate.class);

    /**
     * ********************************************************************
     * Web API endpoint to update a user's password *
     *
     * @param thePasswordData The user's old and new details *
     * @return The result of the update, or the error message *
     * @throws java.lang.Exception *
     ********************************************************************
     */
    @WebPOST(Action = AuthorisationActionEnum.READ, Authentication = WebSecurityAuthenticationEnum.AUTHENTICATED)
    @WebContent(WebContent.MediaType.TEXT_PLAIN)
    public String login(@WebParam(source = "_body", mandatory = true,
            validator = WebParamValidatorTypeJSON.class) PasswordCredentials thePasswordData) throws Exception {
        // Runs as READ for any authenticated session, since the session key passed below ties the
        // change to the caller.
        String response = null;

        // Get the manager
        AuthenticationManager manager = AuthenticationManager.getInstance();
        if (!manager.isEnabled()) {
            throw new Exception("Authentication Manager is not configured");
        }

        try {
            // Change user password
            response = manager.updatePassword(getSessionKey(),
                    thePasswordData.Username, thePasswordData.OldPassword, thePasswordData.NewPassword);
        } catch (Exception ex) {
            // Report and return error response
            Util_Logger.errorNoRaise(logger, "Failed to update password: " + ex.getMessage(), ex);
            // Failures are logged and their message returned as plain text, so the HTTP status
            // does not show whether the update failed.
            response = ex.getMessage();
        }

        // Return status
        return response;
    }
}
