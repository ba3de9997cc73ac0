package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebParam;

import java.util.List;

/**
 * Lists monitor sources (GET) and saves one from JSON (admin-only POST).
 */
@WebPath("/api/sources")
public class WebAPISources {
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getSources() throws Exception {
        List<pdrMonitorSource> sources = pdrMonitorConfigManager.getInstance().getSources();

        return JsonUtilities.listToJson(sources);
    }

    @WebPOST(AdminAccessOnly = true, Action = AuthorisationActionEnum.WRITE)
    @WebContent(WebContent.MediaType.TEXT_PLAIN)
    public String createSource(@WebParam(source = "_body", mandatory = true) String source) throws Exception {
        // Blank bodies throw; parse and save errors come back as text.
        if (Util.isBlank(source)) {
            throw new Exception("Detected empty POST data");
        }

        String result;

        try {
            pdrMonitorSource job = JsonUtilities.fromJson( source, pdrMonitorSource.class );

            pdrMonitorConfigManager.getInstance().saveSource( job );

            // The reply names host, port, app and instance so the saved source can be identified.
            result = "Successfully saved source [" + job.Hostname + ":" + job.Port + ", app=" + job.App_Name + ", instance=" + job.Instance_Id + "]";

        } catch (Exception ex) {
            result = "Failed to save source: " + ex.getMessage();
        }

        return result;
    }
}
