/*
 * Lists every collector thread held by the collector manager as JSON, giving each one's ID and
 * name wrapped in an appThreads object.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Collectors.pdrMonitorCollector;
import au.com.dranedex.Pdr.Monitor.Collectors.pdrMonitorCollectorManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

@WebPath("/api/app/threads")
public class WebAPIMonitorThreads {
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getStatus() throws Exception {
        appThreads list = new appThreads();

        pdrMonitorCollectorManager collectorManager = pdrMonitorCollectorManager.getInstance();

        // List every collector thread
        for (pdrMonitorCollector handler : collectorManager.getHandlers()) {
            // Only the ID and name are copied. Status reports come from the per-thread endpoint.
            appThread obj = new appThread();

            obj.Id = handler.getId();
            obj.Name = handler.getName();

            list.threads.add( obj );
        }

        return JsonUtilities.toJson(list);
    }
}
