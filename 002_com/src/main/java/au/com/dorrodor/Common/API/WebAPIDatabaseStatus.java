package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

/**
 * ****************************************************************************
 * Implements the web API to return details about the database *
 * *
 *
 * @GET /api/database/status **
 ****************************************************************************
 */
@WebPath("/api/database/status")
public class WebAPIDatabaseStatus {

    /**
     * **********************************************************************
     * Web API endpoint to retrieve the application database status *
     **********************************************************************
     */
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getDatabaseStatus() throws Exception {
        // Get the database manager
        DbHandler dbh = DbManager.getDbHandler();
        // This throws if the handler lookup or the space query fails; no fallback JSON is built.
        String json = null;

        // Create our output container
        DatabaseStatus dbs = new DatabaseStatus();

        // Populate it
        dbs.Space.Tablespaces = dbh.getSpaceUsage();

        // Map to JSON
        json = JsonUtilities.toJson(dbs);

        // Return the status
        return json;
    }
}
