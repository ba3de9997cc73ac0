/*
 * Returns as JSON up to 100 PDR_MANIFEST_LOG entries with the highest REQUEST_COUNT. It builds the
 * query the same way as the rejection report and differs only in the column that is filtered and
 * sorted.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Recovery.pdrManifestRec;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;

import java.sql.Connection;
import java.util.List;

class getDIManifestMostRequested {
	
	class diManifestStatusWrapper
	{
        public List<pdrManifestRec> Manifest;
	}
	
    /**
     * Return Manifest entries - showing Status and Date Processed
     */
    public String loadData(Connection dbc) throws Exception {
        DbHandler dbHandler = DbManager.getDbHandler();
        String dbSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();
        
        // Entries with the highest request counts
        StringBuilder query = new StringBuilder();
        query.append(" * ");
        query.append(" from ");
        query.append(dbHandler.getTableReference(dbSchema,"PDR_MANIFEST_LOG"));
        // Excluding null counts stops databases that sort nulls first in descending order from
        // putting uncounted rows at the top.
        query.append(" WHERE REQUEST_COUNT is NOT NULL");
        // The order is applied before the 100-row cut, so the busiest entries are the ones kept.
        String limitedQuery = dbHandler.getSqlRowLimited(query.toString(), "REQUEST_COUNT DESC",100);

        diManifestStatusWrapper data = new diManifestStatusWrapper();
        data.Manifest = DbManager.selectObjects(dbc, pdrManifestRec.class,dbSchema,"PDR_MANIFEST_LOG",limitedQuery);
        return JsonUtilities.toJson(data);
    }
}
