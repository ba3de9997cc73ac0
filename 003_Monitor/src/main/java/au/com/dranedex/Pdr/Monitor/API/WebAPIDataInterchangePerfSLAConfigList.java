/*
 * Serves a read-only JSON listing of the data-interchange performance SLA settings. The list comes
 * straight from the shared configuration manager singleton, with no filtering or database access.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorDataInterchangePerfSLA;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

import java.util.List;

@WebPath("/api/data_interchange/performance/sla_config")
public class WebAPIDataInterchangePerfSLAConfigList {
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getStatus() throws Exception {
        // The list holds whatever the configuration manager has now, so any SLA saved through the
        // SLA POST endpoint appears here once the manager stores it.
        List<pdrMonitorDataInterchangePerfSLA> config = pdrMonitorConfigManager.getInstance().getPerfSLAConfig();

        return JsonUtilities.listToJson( config );
    }
}
