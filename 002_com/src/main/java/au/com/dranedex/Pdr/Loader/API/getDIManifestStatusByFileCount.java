/*
 * Counts PDR_MANIFEST_LOG entries per STATUS and FILE_ID, with the earliest and latest STATUS_DATE
 * of each group, and returns them as JSON. loadData turns each optional, non-blank parameter into
 * one SQL condition, joins the conditions with "and", runs the grouped query and maps each row
 * through loadFromRset. Keys that are missing or blank add no filter, and a null map returns every
 * group.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Recovery.pdrRecoveryManager;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbTableReader;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

class getDIManifestStatusByFileCount implements DbTableReader {
	
	class diManifestStatusWrapper
	{
		public List<diManifestStatus> Manifest;
	}
	
	/**
	 * One grouped row; Count is the group's row count, and the two dates are its STATUS_DATE
	 * range.
	 */
	class diManifestStatus
	{
		public String Status;
		public String FileId;
		public int Count;
		public Date StatusDateMin;
		public Date StatusDateMax;
	}
	
	/**
	 * Column names must match the aliases in loadData's select: STATUS_COUNT, STATUS_DATE_MIN and
	 * STATUS_DATE_MAX.
	 */
	@Override
	public diManifestStatus loadFromRset(ResultSet rset) throws SQLException {
		diManifestStatus data = new diManifestStatus();
		data.Status = rset.getString("STATUS");
		data.FileId = rset.getString("FILE_ID");
		data.Count = rset.getInt("STATUS_COUNT");
		data.StatusDateMin = DbManager.readDate(rset,"STATUS_DATE_MIN");
		data.StatusDateMax = DbManager.readDate(rset,"STATUS_DATE_MAX");
		return data;
	}
	
    /**
     * Return Manifest entries - showing Status and Date Processed group by Status and File Id suitable for diManifestStatusWrapper
     * The parameters list allow for optional values, example "report_type" to select only one report type
     * @param dbc - DB Connection
     * @param parameters - Map with optional filter names and values, for example "report_type", "file_id", "start_date", "end_date", "status", "state"
     */
    public String loadData(Connection dbc,Map<String, String> parameters) throws Exception {
        DbHandler dbHandler = DbManager.getDbHandler();
        String dbSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();

        // Each entry is one condition without a leading keyword; the loop further down adds
        // "where" or "and".
        List<String> clauses = new ArrayList<>();
		// Load parameters
		if(parameters!=null)
		{
			String param;
			param = parameters.get("report_type");
			if(!Util.isBlank(param))
			{
				// Single quotes are doubled, so O'Brien becomes 'O''Brien' and stays inside the
				// SQL string literal.
				clauses.add("REPORT_TYPE = '"+param.replace("'", "''")+"'");
			}
			param = parameters.get("file_id");
			if(!Util.isBlank(param))
			{
				// A "*" switches to a LIKE pattern: "ABC*" becomes FILE_ID like 'ABC%'; without a
				// "*" the match is exact.
				if(param.contains("*"))
				{
					param = param.replace('*', '%');
					clauses.add("FILE_ID like '"+param.replace("'", "''")+"'");
				}
				else
					clauses.add("FILE_ID = '"+param.replace("'", "''")+"'");
			}
			param = parameters.get("start_date");
			if(!Util.isBlank(param))
			{
				// Dates must be given as dd/MM/yyyy; the start comparison is strict, so it uses >
				// rather than >=.
				Date workParam = Util.strToDate(param, "dd/MM/yyyy");
				clauses.add("STATUS_DATE > "+dbHandler.getSqlDate(workParam));
			}
			param = parameters.get("end_date");
			if(!Util.isBlank(param))
			{
				Date workParam = Util.strToDate(param, "dd/MM/yyyy");
				// Moving the bound one day later with a strict < lets rows dated during the end
				// day itself pass: end_date 05/03/2024 gives STATUS_DATE < 06/03/2024.
				workParam = Util.dateOffset(workParam, 1, Calendar.DATE);
				clauses.add("STATUS_DATE < "+dbHandler.getSqlDate(workParam));
			}
			param = parameters.get("status");
			if(!Util.isBlank(param))
			{
				clauses.add("STATUS = '"+param.replace("'", "''")+"'");
			}
			// State abandoned / rerequestable depends on REQUEST_COUNT against the archive request limit of pdrRecoveryManager
			param = parameters.get("state");
			if(!Util.isBlank(param))
			{
				// The limit is read at call time; any state value other than the two below adds no
				// condition.
				int statusLimit = pdrRecoveryManager.getInstance().getArchiveRequestLimit();
				if(param.equalsIgnoreCase("abandoned"))
					clauses.add("REQUEST_COUNT >= "+statusLimit);
				else if(param.equalsIgnoreCase("rerequestable"))
					clauses.add("REQUEST_COUNT < "+statusLimit);
			}
		}
		// Build Where Clause
		StringBuilder where = new StringBuilder();
		for(String clause : clauses)
		{
			// Only the first condition gets " where ", so an empty list leaves the query
			// unfiltered.
			if(where.length() == 0)
				where.append(" where ");
			else
				where.append(" and ");
			where.append(clause);
		}
        // SQL - count manifest entries per Status and File Id
        StringBuilder query = new StringBuilder();
        query.append("select ");
        query.append(" STATUS,FILE_ID");
        // The aliases here are the column names loadFromRset reads back.
        query.append(" ,COUNT(1) as STATUS_COUNT ");
        query.append(" ,MIN(STATUS_DATE) as STATUS_DATE_MIN ");
        query.append(" ,MAX(STATUS_DATE) as STATUS_DATE_MAX ");
        query.append(" from ");
        query.append(dbHandler.getTableReference(dbSchema,"PDR_MANIFEST_LOG"));
        query.append(where.toString());
        query.append(" group by ");
        query.append(" STATUS,FILE_ID");
        query.append(" order by ");
        query.append(" STATUS,FILE_ID");
        
        diManifestStatusWrapper data = new diManifestStatusWrapper();
    	// Each result row goes through loadFromRset, which builds one diManifestStatus per STATUS
    	// and FILE_ID group.
    	data.Manifest = DbManager.selectObjects(dbc, query.toString(),this::loadFromRset);
        return JsonUtilities.toJson(data);
    }
}
