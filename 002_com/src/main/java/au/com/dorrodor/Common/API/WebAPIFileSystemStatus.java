package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsDataSource;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ****************************************************************************
 * Implements the web API for checking the current filesystem status *
 * *
 *
 * @GET /api/filesystem This returns a list of data source "thumbnails" *
 *
 * @GET /api/filesystem/{id} This returns the detailed status of a specific
 * datasource *
 ****************************************************************************
 */
@WebPath("/api/filesystem")
public class WebAPIFileSystemStatus {
    /*
     * Global data
     */

    private static Logger logger = LoggerFactory.getLogger(WebAPIFileSystemStatus.class);

    /**
     * ********************************************************************
     * Web API endpoint to retrieve the application datasource list *
     *
     * @return Response as String *
     ********************************************************************
     */
    @WebGET(AdminAccessOnly = true, Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getDataSources() {
        // The annotation limits this endpoint to admins. It returns every data source the manager
        // knows.
        String json = null;

        // Get the filesystem manager
        FilesystemManager fsm = FilesystemManager.getInstance();

        // Map to JSON
        json = JsonUtilities.listToJson(fsm.getDataSources());

        // Return the status
        return json;
    }

    /**
     * ********************************************************************
     * Web API endpoint to retrieve the status of the specified datasource *
     *
     * @param theDataSourceId The data source id *
     * @return Response as String *
     ********************************************************************
     */
    @WebGET(AdminAccessOnly = true, Action = AuthorisationActionEnum.READ, Path = "${source}")
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getDataSourceStatus(@WebParam(source = "source", mandatory = true,
            validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theDataSourceId) {
        fsDataSource src = null;
        String json = null;

        // Get the filesystem manager
        FilesystemManager fsm = FilesystemManager.getInstance();

        // Now get the file system source that is interesting
        src = fsm.getDataSource(theDataSourceId);

        // Create our output container
        SourceStatus wrapper = new SourceStatus();

        // An unknown id is not an error; the reply is just an empty property list.
        if (src != null) {
            wrapper.properties.add(new SourceItem("Name", src.getName()));
            wrapper.properties.add(new SourceItem("Protocol", src.getProtocol()));
            // "Incoming" maps to the source's send counters and "Outgoing" to its receive
            // counters, so keep the label pairs together when editing.
            wrapper.properties.add(new SourceItem("Last Incoming Activity",
                    Util.dateToStr(src.getLastSendActivity(), "dd/MM/yyyy HH:mm:ss")));
            wrapper.properties.add(new SourceItem("Total Incoming Files", Long.toString(src.getTotalFilesSent())));
            // Counters are in kilobytes and are converted to bytes before formatting, for example
            // 2.5 KB becomes 2560 bytes. The cast drops any fraction.
            wrapper.properties.add(new SourceItem("Total Incoming Data",
                    Util.formatBytes((long) (src.getTotalKiloBytesSent() * 1024.0))));
            wrapper.properties.add(new SourceItem("Last Outgoing Activity",
                    Util.dateToStr(src.getLastReceiveActivity(), "dd/MM/yyyy HH:mm:ss")));
            wrapper.properties.add(new SourceItem("Total Outgoing Files",
                    Long.toString(src.getTotalFilesReceived())));
            wrapper.properties.add(new SourceItem("Total Outgoing Data",
                    Util.formatBytes((long) (src.getTotalKiloBytesReceived() * 1024.0))));
        }

        // Return the status
        json = JsonUtilities.toJson(wrapper);
        // Always returns JSON, even when the source was not found.
        return json;
    }
}
