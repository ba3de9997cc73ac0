package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeJSON;
import au.com.dorrodor.Common.Web.WebPath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ****************************************************************************
 * Implements the web API for managing user roles *
 * *
 *
 * @GET /api/authentication/roles *
 *
 * @POST /api/authentication/roles *
 ****************************************************************************
 */
@WebPath("/api/authentication/roles")
public class WebAPIAuthenticationRoles {

    private static Logger logger = LoggerFactory.getLogger(WebAPIAuthenticationRoles.class);

    /**
     * ********************************************************************
     * Web API endpoint to retrieve a list of user roles *
     *
     * @return The server roles as JSON data *
     ********************************************************************
     */
    @WebGET(AdminAccessOnly = true, Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getRoles() {
        // Get the manager
        AuthenticationManager manager = AuthenticationManager.getInstance();

        // Return role list
        return JsonUtilities.listToJson(manager.getRoles());
    }

    /**
     * ********************************************************************
     * Web API endpoint to apply updates to user roles *
     *
     * @param theRoleSet The new set of roles *
     * @return The server response *
     * @throws Exception *
     ********************************************************************
     */
    @WebPOST(AdminAccessOnly = true, Action = AuthorisationActionEnum.WRITE)
    @WebContent(WebContent.MediaType.TEXT_PLAIN)
    public String createRole(@WebParam(source = "_body", mandatory = true,
            validator = WebParamValidatorTypeJSON.class) UpdateSet theRoleSet) throws Exception {
        // Get the manager
        AuthenticationManager manager = AuthenticationManager.getInstance();
        // Failures come back as a plain-text message, not as an exception. Callers must check the
        // text to tell success from failure.
        String response = null;

        try {
            // Update roles
            manager.updateRoles(theRoleSet.Roles);
            response = "Successfully updated roles";
        } catch (Exception e) {
            // Failed
            response = "Failed to update roles: " + e.getMessage();
        }

        // The response is the success message or "Failed to update roles: " plus the exception
        // message.
        return response;
    }
}
