/*
 * Answers GET /api/app/about with the application's name, version, start date and host name. The
 * first three come from ApplicationManager, and everything is gathered into one wrapper that is
 * serialised to JSON.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

import java.net.InetAddress;

/**
 * ****************************************************************************
 * Implements the web API to return details about the app *
 * *
 * @GET /api/app/about **
 ****************************************************************************
 */
@WebPath("/api/app/about")
public class WebAPIAppAbout {

    /**
     * **********************************************************************
     * Web API endpoint to retrieve the app's basic details *
     **********************************************************************
     */
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getAppAbout() {
        // A fresh wrapper per request, so no state is shared between calls.
        appAboutWrapper wrapper = new appAboutWrapper();
        wrapper.App.Name = ApplicationManager.getInstance().getApplication().getAppName();
        wrapper.App.Version = ApplicationManager.getInstance().getApplication().getAppVersion();
        wrapper.App.StartDate = ApplicationManager.getInstance().getStartDate();

        // Host name lookup can fail, for example when the local name does not resolve. The
        // exception is swallowed so the endpoint still returns the other details, leaving Hostname
        // untouched.
        try {
            wrapper.App.Hostname = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // Do nothing
        }

        // The whole wrapper is serialised, including its fields that are not set here.
        return JsonUtilities.toJson(wrapper);
    }
}
