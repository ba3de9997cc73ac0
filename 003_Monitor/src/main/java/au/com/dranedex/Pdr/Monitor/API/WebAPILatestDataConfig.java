/*
 * Serves the latest-data configuration entries from the shared configuration manager as a JSON
 * list, read only and without database access.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorLatestDataConfig;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

import java.util.List;

@WebPath("/api/latestdataconfig")
public class WebAPILatestDataConfig {
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getSources() throws Exception {
        List<pdrMonitorLatestDataConfig> sources = pdrMonitorConfigManager.getInstance().getLatestDataConfig();

        return JsonUtilities.listToJson( sources );
    }
}
