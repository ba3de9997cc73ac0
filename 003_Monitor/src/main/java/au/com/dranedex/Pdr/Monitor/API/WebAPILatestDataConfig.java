package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorLatestDataConfig;
import au.com.dranedex.Util.AuthorisationActionEnum;
import au.com.dranedex.Util.JsonUtilities;
import au.com.dranedex.Util.WebContent;
import au.com.dranedex.Util.WebGET;
import au.com.dranedex.Util.WebPath;

import java.util.List;

/**
 * Read-only list of the latest-data settings from the config manager, as JSON.
 */
@WebPath("/api/latestdataconfig")
public class WebAPILatestDataConfig {
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getSources() throws Exception {
        List<pdrMonitorLatestDataConfig> sources = pdrMonitorConfigManager.getInstance().getLatestDataConfig();

        return JsonUtilities.listToJson( sources );
    }
}
