package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dranedex.Util.AuthorisationActionEnum;
import au.com.dranedex.Util.JsonUtilities;
import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.WebContent;
import au.com.dranedex.Util.WebGET;
import au.com.dranedex.Util.WebPOST;
import au.com.dranedex.Util.WebPath;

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
    public String createSource(String source) throws Exception {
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
