package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Authentication.IdentityPrincipal;
import au.com.dorrodor.Common.JSON.JsonOptions;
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
 * Implements the web API for managing users *
 * *
 *
 * @GET /api/authentication/users *
 *
 * @POST /api/authentication/users *
 ****************************************************************************
 */
@WebPath("/api/authentication/users")
public class WebAPIAuthenticationUsers {

    /**
     * The user list below applies the exclude annotation, so fields marked for exclusion are left
     * out of the JSON.
     */
    private static Logger logger = LoggerFactory.getLogger(WebAPIAuthenticationUsers.class);

    /**
     * ********************************************************************
     * Web API endpoint to retrieve a list of users *
     *
     * @return The server users as JSON data *
     ********************************************************************
     */
    @WebGET(AdminAccessOnly = true, Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getUsers() {
        // Get the manager
        AuthenticationManager manager = AuthenticationManager.getInstance();

        // Return user list
        return JsonUtilities.listToJson(manager.getUsers(), (new JsonOptions()).setApplyExcludeAnnotation(true));
    }

    /**
     * ********************************************************************
     * Web API endpoint to create a new user *
     *
     * @param theUser The user details *
     * @return A message confirming that the user was saved *
     * @throws Exception *
     ********************************************************************
     */
    @WebPOST(AdminAccessOnly = true, Action = AuthorisationActionEnum.WRITE)
    @WebContent(WebContent.MediaType.TEXT_PLAIN)
    public String createUser(@WebParam(source = "_body", mandatory = true,
            validator = WebParamValidatorTypeJSON.class) IdentityPrincipal theUser) throws Exception {
        // Get the manager
        AuthenticationManager manager = AuthenticationManager.getInstance();
        // As with roles, an error becomes a text reply, so the HTTP call itself still succeeds.
        String response = null;

        try {
            // Save the user
            manager.createUser(theUser);
            response = "Successfully saved user";
        } catch (Exception e) {
            // Failed
            response = "Failed to save user: " + e.getMessage();
        }

        // The response is the success message or "Failed to save user: " plus the exception
        // message.
        return response;
    }
}
