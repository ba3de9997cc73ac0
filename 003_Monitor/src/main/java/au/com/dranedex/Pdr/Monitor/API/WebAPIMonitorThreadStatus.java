/*
 * Returns the status report of one collector thread as JSON. The thread ID from the path is parsed
 * as an integer and matched against the collector manager's handlers. An exception is thrown when
 * no handler has that ID.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Collectors.pdrMonitorCollector;
import au.com.dranedex.Pdr.Monitor.Collectors.pdrMonitorCollectorManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;

@WebPath("/api/app/threads/${thread}/status")
public class WebAPIMonitorThreadStatus {
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getStatus(@WebParam(source = "thread", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String thread) throws Exception {
        pdrMonitorCollectorManager collectorManager = pdrMonitorCollectorManager.getInstance();
        pdrMonitorCollector handler = null;
        // A thread value that is not numeric throws NumberFormatException here, before any lookup.
        int id = Integer.parseInt( thread );

        // Linear scan that stops at the first handler whose ID matches. If IDs repeat, the earlier
        // handler wins.
        for (pdrMonitorCollector h1 : collectorManager.getHandlers()) {
            if (h1.getId() == id) {
                handler = h1;
                break;
            }
        }

        if (handler != null) {
            return JsonUtilities.toJson(handler.getStatusReport());

        } else {
            throw new Exception("Invalid monitor thread " + thread);
        }
    }
}
