/*
 * Counts PDR_MANIFEST_LOG entries per MARKET and STATUS and, for ABANDONED rows, how many have
 * reached the archive request limit. A derived table tags each qualifying abandoned row with 1 and
 * every other row with 0, so summing that tag gives the unrecoverable count. loadFromRset maps the
 * grouped rows, and the result is returned as JSON.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Recovery.pdrRecoveryManager;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbTableReader;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class getDIManifestStatusCount implements DbTableReader {
	
	class diManifestStatusWrapper
	{
		public List<diManifestStatus> Manifest;
	}
	
	/**
	 * UnrecoverableCount stays null except on ABANDONED rows, so other statuses carry no such
	 * value.
	 */
	class diManifestStatus
	{
		public String Status;
		public String Market;
		public int Count;
		public Integer UnrecoverableCount;
	}
	
	@Override
	public diManifestStatus loadFromRset(ResultSet rset) throws SQLException {
		diManifestStatus data = new diManifestStatus();
		data.Status = rset.getString("STATUS");
		data.Market = rset.getString("MARKET");
		data.Count = rset.getInt("STATUS_COUNT");
		if(data.Status.equalsIgnoreCase("ABANDONED"))
		{
			data.UnrecoverableCount = rset.getInt("UNRECOVERABLE_COUNT");
		}
		return data;
	}
	
	private static Logger logger = LoggerFactory.getLogger(getDIManifestStatusCount.class);

    /**
     * Return Manifest entry counts per Market and Status
     */
    public String loadData(Connection dbc) throws Exception {
        DbHandler dbHandler = DbManager.getDbHandler();
        String dbSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();
        
        // Abandoned entries at or above the archive request limit count as unrecoverable
        StringBuilder query = new StringBuilder();
        query.append("select ");
        query.append(" s.MARKET,s.STATUS");
        // SUM(1) counts the rows in each group, in the same way as COUNT.
        query.append(" ,SUM(1) as STATUS_COUNT ");
        query.append(" ,SUM(s.UNRECOVERABLE_COUNT) as UNRECOVERABLE_COUNT ");
        query.append(" from ");
        query.append(" ( ");
        query.append(" select t1.*,1 as UNRECOVERABLE_COUNT from ");
        query.append(dbHandler.getTableReference(dbSchema,"PDR_MANIFEST_LOG") + " t1");
        query.append(" where STATUS = 'ABANDONED' and REQUEST_COUNT >= " + pdrRecoveryManager.getInstance().getArchiveRequestLimit());
        query.append(" UNION ");
        query.append(" select t2.*,0 as UNRECOVERABLE_COUNT from ");
        query.append(dbHandler.getTableReference(dbSchema,"PDR_MANIFEST_LOG") + " t2");
        query.append(" where ((STATUS != 'ABANDONED') or (REQUEST_COUNT < " + pdrRecoveryManager.getInstance().getArchiveRequestLimit() + "))");
        query.append(" ) s");
        query.append(" group by ");
        query.append(" s.MARKET,s.STATUS");
        query.append(" order by ");
        query.append(" s.MARKET,s.STATUS");
        // The full SQL is logged at debug level, including the limit value substituted into it.
        Util_Logger.debug(logger,query.toString());
        diManifestStatusWrapper data = new diManifestStatusWrapper();
        data.Manifest = DbManager.selectObjects(dbc, query.toString(),this::loadFromRset);
        return JsonUtilities.toJson(data);
    }
}
