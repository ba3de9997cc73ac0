/*
 * Returns as JSON up to 100 PDR_MANIFEST_LOG entries whose status is neither RECONCILE nor
 * SUCCESS, taking those with the highest EVENT_QUEUE_ID. The schema comes from the management
 * config, and the database handler supplies the dialect-specific table reference and row limit.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Recovery.pdrManifestRec;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;

import java.sql.Connection;
import java.util.List;

class getDIManifestMissingRecent {
	
	/**
	 * Holder whose one field is the list handed to JsonUtilities.toJson.
	 */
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
        
        // Most recent entries that are neither reconciled nor successful
        StringBuilder query = new StringBuilder();
        query.append(" * ");
        query.append(" from ");
        query.append(dbHandler.getTableReference(dbSchema,"PDR_MANIFEST_LOG"));
        // The status values are fixed literals, not caller input, so they are appended without
        // escaping.
        query.append(" WHERE STATUS NOT IN ('");
        query.append("RECONCILE");
        query.append("','");
        query.append("SUCCESS");
        query.append("')");
        
		// The order is applied before the row limit, so the 100 rows kept are those with the
		// largest queue IDs, not an arbitrary 100.
		String limitedQuery = dbHandler.getSqlRowLimited(query.toString(), "EVENT_QUEUE_ID DESC",100);
		
        diManifestStatusWrapper data = new diManifestStatusWrapper();
        data.Manifest = DbManager.selectObjects(dbc, pdrManifestRec.class,dbSchema,"PDR_MANIFEST_LOG",limitedQuery);
        return JsonUtilities.toJson(data);
    }
}
