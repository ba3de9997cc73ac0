package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Threading.threadMonitor;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

/**
 * ****************************************************************************
 * Implements the web API to return the current application status *
 * *
 *
 * @GET /api/app/status **
 ****************************************************************************
 */
@WebPath("/api/app/status")
public class WebAPIAppStatus {

    /**
     * **********************************************************************
     * Web API endpoint to retrieve the app's status *
     **********************************************************************
     */
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getAppStatus() {
        // Status is reported only while the monitor runs. Otherwise the method returns null and
        // the response has no JSON body.
        threadMonitor tm = threadMonitor.getInstance();
        String json = null;

        // Are we monitoring?
        if (tm.getIsRunning()) {
            // Report status
            json = JsonUtilities.toJson(tm.getStatus());
        }

        // Here we go
        return json;
    }
}
