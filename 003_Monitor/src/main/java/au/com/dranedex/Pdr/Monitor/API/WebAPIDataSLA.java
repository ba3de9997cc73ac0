/*
 * Reads and saves data-interchange performance SLA settings. GET returns the current SLA list from
 * the configuration manager as JSON. POST is for admins only: it parses a JSON body into one SLA
 * entry and hands it to the configuration manager to store.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorDataInterchangePerfSLA;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;

import java.util.List;

@WebPath("/api/datasla")
public class WebAPIDataSLA {
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getSources() throws Exception {
        List<pdrMonitorDataInterchangePerfSLA> sources = pdrMonitorConfigManager.getInstance().getPerfSLAConfig();

        return JsonUtilities.listToJson( sources );
    }

    /**
     * Blank bodies are rejected with an exception. Parse or save failures are instead reported as
     * plain text in the response.
     */
    @WebPOST(AdminAccessOnly = true, Action = AuthorisationActionEnum.WRITE)
    @WebContent(WebContent.MediaType.TEXT_PLAIN)
    public String createSLA(@WebParam(source = "_body", mandatory = true, validatorParam = WebParamValidationEnum.PASSTHROUGH) String sla) throws Exception {
        if (Util.isBlank(sla)) {
            throw new Exception("Detected empty POST data");
        }

        String result;

        try {
            // The body is taken as it is (PASSTHROUGH validation). Malformed JSON throws here and
            // is caught below, so nothing is saved.
            pdrMonitorDataInterchangePerfSLA job = JsonUtilities.fromJson( sla, pdrMonitorDataInterchangePerfSLA.class );

            pdrMonitorConfigManager.getInstance().savePerfConfig( job );

            result = "Successfully saved SLA for [" + job.FileId + "]";

        } catch (Exception ex) {
            // The error message is returned rather than thrown, so the caller gets normal response
            // text that begins with "Failed".
            result = "Failed to save SLA: " + ex.getMessage();
        }

        return result;
    }
}
