/*
 * Answers GET /api/server/status by reading memory, swap and CPU figures from the JVM's operating
 * system management bean. It adds storage status from FilesystemMonitor and returns the filled
 * ServerStatus as JSON. Each call takes a fresh reading.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Files.FilesystemMonitor;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

/**
 * ****************************************************************************
 * Implements the web API to return details about the server running the app *
 * *
 *
 * @GET /api/server/status **
 ****************************************************************************
 */
@WebPath("/api/server/status")
public class WebAPIServerStatus {

    /**
     * **********************************************************************
     * Web API endpoint to retrieve the server's status *
     **********************************************************************
     */
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getServerStatus() throws Exception {
        OperatingSystemMXBean osm;
        ServerStatus result = new ServerStatus();

        // The cast to the com.sun.management interface is needed because the standard
        // java.lang.management bean lacks these getters. On a JVM whose bean does not implement
        // it, a ClassCastException propagates out of the endpoint.
        osm = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

        // Memory and swap sizes are reported in bytes.
        result.CommittedVirtualMemorySize = osm.getCommittedVirtualMemorySize();
        result.TotalSwapSpaceSize = osm.getTotalSwapSpaceSize();
        result.FreeSwapSpaceSize = osm.getFreeSwapSpaceSize();
        // CPU time used by this JVM process in nanoseconds, or -1 if unsupported.
        result.ProcessCpuTime = osm.getProcessCpuTime();
        result.FreePhysicalMemorySize = osm.getFreePhysicalMemorySize();
        result.TotalPhysicalMemorySize = osm.getTotalPhysicalMemorySize();
        // System-wide load, whereas the next line gives this JVM process's share.
        result.SystemCpuLoad = osm.getSystemCpuLoad();
        result.ProcessCpuLoad = osm.getProcessCpuLoad();
        result.Storage = FilesystemMonitor.getInstance().getStatus();

        return JsonUtilities.toJson(result);
    }
}
