/*
 * Admin-only check that a prospective source can be reached, given its hostname, port and
 * hexadecimal API key as query parameters. Each parameter is checked for presence and format
 * before use. A throwaway pdrMonitorSource is then built and passed to the configuration manager's
 * validateSource, and the result is returned as JSON.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Collectors.pdrMonitorCollector;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

import java.util.Map;

@WebPath("/api/SourceCheck")
public class WebAPISourceCheck {
    public Map<String, String> Params;

    public String URL;

    // Parameters
    //  String Hostname
    //  int Port
    //  String API_Key

    @WebGET(AdminAccessOnly = true, Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getStatus() throws Exception {
        // Without query parameters there is nothing to check, so the request fails before any
        // lookup.
        if (Params == null) throw new Exception("Missing parameters");

        String hostname = Params.get("Hostname");
        String api_key = Params.get("API_Key");
        String port = Params.get("Port");

        // Presence is checked before format, so a missing value gives the "missing" message, not
        // the format message.
        if (Util.isBlank(hostname)) throw new Exception("Hostname parameter is missing");
        if (Util.isBlank(api_key)) throw new Exception("API_Key parameter is missing");
        if (Util.isBlank(port)) throw new Exception("Port parameter is missing");

        if (!Util.isInteger(port)) throw new Exception("Port parameter must be an integer");
        if (!Util.isHex(api_key)) throw new Exception("API_Key parameter must be a hexadecimal string");

        pdrMonitorConfigManager cfgMgr = pdrMonitorConfigManager.getInstance();
        pdrMonitorCollector collector = new pdrMonitorCollector(cfgMgr.getConfig(), 0);
        pdrMonitorSource source = new pdrMonitorSource();

        source.Hostname = hostname;
        // This parse cannot fail, because isInteger was checked above.
        source.Port = Integer.parseInt( port );
        source.API_Key = api_key;
        source.Hostname = hostname;
        source.Hostname = hostname;

        // The source is never saved. Only the validation result is serialised.
        return JsonUtilities.toJson(cfgMgr.validateSource(source));
    }
}
