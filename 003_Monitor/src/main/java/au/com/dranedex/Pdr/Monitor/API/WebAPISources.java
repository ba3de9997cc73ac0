/*
 * Manages monitored sources. GET lists every configured source as JSON with exclude annotations
 * applied. Admin POSTs either save a source parsed from a JSON body or cycle a source's HMAC key.
 * Cycling first sends the new key to the source itself, signed with the current key, and stores
 * the new key in the configuration manager only after the source confirms it.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonOptions;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebClientAuthHMAC;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebHttpResponse;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;

import java.util.List;

@WebPath("/api/sources")
public class WebAPISources {
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getSources() throws Exception {
        List<pdrMonitorSource> sources = pdrMonitorConfigManager.getInstance().getSources();

        // With setApplyExcludeAnnotation(true), fields marked for exclusion are left out of the
        // listing.
        return JsonUtilities.listToJson(sources, (new JsonOptions()).setApplyExcludeAnnotation(true));
    }

    @WebPOST(AdminAccessOnly = true, Action = AuthorisationActionEnum.WRITE)
    @WebContent(WebContent.MediaType.TEXT_PLAIN)
    public String createSource(@WebParam(source = "_body", mandatory = true, validatorParam = WebParamValidationEnum.PASSTHROUGH) String source) throws Exception {
        // A blank body is rejected outright. Parse and save errors are returned as text below.
        if (Util.isBlank(source)) {
            throw new Exception("Detected empty POST data");
        }

        String result;

        try {
            // Malformed JSON throws here and ends up in the "Failed to save source" message.
            pdrMonitorSource job = JsonUtilities.fromJson( source, pdrMonitorSource.class );

            pdrMonitorConfigManager.getInstance().saveSource( job );

            result = "Successfully saved source [" + job.Hostname + ":" + job.Port + ", app=" + job.App_Name + ", instance=" + job.Instance_Id + "]";

        } catch (Exception ex) {
            result = "Failed to save source: " + ex.getMessage();
        }

        return result;
    }

    /**
     * Cycles the HMAC key of a source (AppPdrMonitorSourceCycleKey): the new key is handed to the
     * source, signed with its current key, and then kept for collecting from it.
     */
    @WebPOST(Path = "${source}/hmackey", AdminAccessOnly = true, Action = AuthorisationActionEnum.WRITE)
    @WebContent(WebContent.MediaType.TEXT_PLAIN)
    public String cycleSourceKey(@WebParam(source = "source", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String sourceId, @WebParam(source = "_body", mandatory = true, validatorParam = WebParamValidationEnum.STR_HEX_KEY) String newKey) throws Exception {
        pdrMonitorConfigManager cfgMgr = pdrMonitorConfigManager.getInstance();
        // Non-numeric IDs skip the lookup and become null, so they get the same "Invalid source"
        // error as unknown IDs.
        pdrMonitorSource source = Util.isInteger(sourceId) ? cfgMgr.getSource(Integer.parseInt(sourceId)) : null;
        if (source == null) {
            throw new Exception("Invalid source " + sourceId);
        }

        // The request is signed with the key the source currently holds. The new key travels as
        // the plain-text body.
        WebHttpResponse resp = cfgMgr.createWebClient().setAuthProvider(new WebClientAuthHMAC().setAPIKey(source.API_Key))
                .doPost(source.getBaseURL() + "/api/web/hmackey", null, WebContent.MediaType.TEXT_PLAIN, newKey);
        // The source answers 200 with a "Failed ..." text when it could not take the key.
        if (resp == null || resp.ReturnCode != 200 || !resp.Body.startsWith("Successfully")) {
            throw new Exception("Failed to update the HMAC key of source " + sourceId + ": " + (resp == null ? "no response" : resp.Body));
        }

        // The new key is stored only after the source has accepted it. Saving it sooner would
        // leave the monitor signing with a key the source does not know if the call failed.
        source.API_Key = newKey;
        cfgMgr.saveSource(source);

        return "Successfully cycled HMAC key of source [" + sourceId + "]";
    }
}
