package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorDataInterchangePerfSLA;
import au.com.dranedex.Util.AuthorisationActionEnum;
import au.com.dranedex.Util.JsonUtilities;
import au.com.dranedex.Util.WebContent;
import au.com.dranedex.Util.WebGET;
import au.com.dranedex.Util.WebPath;

import java.util.List;

/**
 * Read-only endpoint returning the performance SLA settings held by the config manager as a JSON
 * list.
 */
@WebPath("/api/data_interchange/performance/sla_config")
public class WebAPIDataInterchangePerfSLAConfigList {
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getStatus() throws Exception {
        // The list comes straight from the shared config manager singleton, so no database
        // connection is opened here.
        List<pdrMonitorDataInterchangePerfSLA> config = pdrMonitorConfigManager.getInstance().getPerfSLAConfig();

        return JsonUtilities.listToJson( config );
    }
}
