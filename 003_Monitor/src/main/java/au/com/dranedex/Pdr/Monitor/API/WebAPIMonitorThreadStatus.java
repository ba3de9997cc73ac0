package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Collectors.pdrMonitorCollector;
import au.com.dranedex.Pdr.Monitor.Collectors.pdrMonitorCollectorManager;
import au.com.dranedex.Util.AuthorisationActionEnum;
import au.com.dranedex.Util.JsonUtilities;
import au.com.dranedex.Util.WebContent;
import au.com.dranedex.Util.WebGET;
import au.com.dranedex.Util.WebPath;

/**
 * Returns the status report for the collector thread whose numeric id matches the path.
 */
@WebPath("/api/app/threads/${thread}/status")
public class WebAPIMonitorThreadStatus {
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getStatus(String thread) throws Exception {
        pdrMonitorCollectorManager collectorManager = pdrMonitorCollectorManager.getInstance();
        pdrMonitorCollector handler = null;
        // A non-numeric id throws NumberFormatException before any lookup.
        int id = Integer.parseInt( thread );

        for (pdrMonitorCollector h1 : collectorManager.getHandlers()) {
            if (h1.getId() == id) {
                handler = h1;
                break;
            }
        }

        if (handler != null) {
            String status = JsonUtilities.toJson(handler.getStatusReport());

            return status;

        } else {
            // Unknown ids throw rather than returning an empty report.
            throw new Exception("Invalid monitor thread " + thread);
        }
    }
}
