package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ****************************************************************************
 * Implements the web API to return the details of the authorised user *
 * *
 *
 * @GET /api/authorisation *
 ****************************************************************************
 */
@WebPath("/api/authorisation")
public class WebAPIAuthorisation extends WebAPIBaseClass {

    private static Logger logger = LoggerFactory.getLogger(WebAPIAuthorisation.class);

    /**
     * ********************************************************************
     * Web API endpoint to retrieve the user context as determined from the
     * session key *
     *
     * @return The application context string *
     * @throws java.lang.Exception *
     ********************************************************************
     */
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getTokenDetail() throws Exception {
        // The context string is returned as given by the manager, with no further serialisation
        // here.
        String data = null;

        // Get the manager
        AuthenticationManager manager = AuthenticationManager.getInstance();
        // The session key comes from the base class, so this needs an enabled manager to resolve
        // it.
        if (!manager.isEnabled()) {
            throw new Exception("Authentication Manager is not configured");
        }

        // Get the authorised context
        data = manager.getAuthorisedContext(getSessionKey());

        // Return the context
        return data;
    }
}
