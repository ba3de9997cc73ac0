/*
 * Returns the IDs of the active systems from the configuration manager as a JSON list of strings.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSystem;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

import java.util.ArrayList;
import java.util.List;

@WebPath("/api/system")
public class WebAPISystem {
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getStatus() throws Exception {
        pdrMonitorConfigManager cfg = pdrMonitorConfigManager.getInstance();

        List<String> names = new ArrayList<>();

        List<pdrMonitorSystem> sys = cfg.getSystems();

        // A null systems list gives an empty JSON list instead of an error.
        if (sys != null) {
            for (pdrMonitorSystem system : sys) {
                // Is_Active is converted through intToBoolean. Only systems that come out true are
                // listed.
                if (Util.intToBoolean( system.Is_Active )) {
                    names.add( system.System_Id );
                }
            }
        }

        return JsonUtilities.listToJson( names );
    }
}
