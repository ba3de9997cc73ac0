/*
 * Reports the latest value of a chosen date column for requested tables that appear in the loaded
 * record configuration. The GET turns each table parameter into a table and column pair and passes
 * it to getMaxDate. getMaxDate finds the highest-version record for the table, checks that the
 * record and a report type feeding it are active, then runs a max query on the configured schema
 * and table. Tables that fail these checks are left out of the JSON list.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dranedex.Pdr.Loader.Config.pdrConfig;
import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrReportAuditSummary;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecord;
import au.com.dranedex.Pdr.Loader.Config.pdrReportTypeConfig;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebContent.MediaType;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebPath("/api/data_interchange/latest_data")
public class WebAPIDataInterchangeLatestData  {
	private static Logger logger = LoggerFactory.getLogger(WebAPIDataInterchangeLatestData.class );
	public Map<String, String> Params;
	
	private LatestData getMaxDate(String dataModelTable, String dateColumn) {
		LatestData result = null;
		pdrConfig pdrCfg = pdrConfigManager.getInstance().getConfig();
		DbHandler db = DbManager.getDbHandler();
		pdrReportRecord tableRecord = null;
		// The matching record with the highest version is picked; because the test uses >=, a tie
		// goes to the later one iterated.
		for (String sType:pdrCfg.getReportRecordConfig().keySet()) {
			for (pdrReportRecord record:pdrCfg.getReportRecordConfig().get(sType).values()) {
				if (record.getDestinationTable().equalsIgnoreCase(dataModelTable)) {
					if (tableRecord == null) 
						tableRecord = record;
					else if (record.getVersion() >= tableRecord.getVersion()) 
						tableRecord = record;
				}
			}
		}
		boolean activeRecord = false;
		if (tableRecord != null) {
			// The ternary amounts to an OR: once any audit row for the table names an active
			// report type, activeRecord stays true. Audit rows whose type is not configured are
			// ignored.
			for (pdrReportAuditSummary rpt:pdrCfg.getReportAuditSummary().values()) {
				if (rpt.destination_table.equalsIgnoreCase(tableRecord.getDestinationTable())) {
					pdrReportTypeConfig pdrRtc = pdrCfg.getReportTypeConfig().get(rpt.report_type);
					if (pdrRtc != null) activeRecord = (!activeRecord && !pdrRtc.getIsActive())?false:true;
				}
			}
		}
		if (tableRecord != null) {
			if (tableRecord.getIsActive() && activeRecord) {
				// The result is created before the query, so if the query fails it is still
				// returned with MaxDate unset.
				result = new LatestData();
				result.DataModelTable = dataModelTable;
				result.ColumnName = dateColumn;	
				Connection con = null;
				Statement stmt = null;
				ResultSet rst = null;
				try {
					// Only plain identifiers may be used as the column name
					if (!dateColumn.matches("[A-Za-z_][A-Za-z0-9_$#]*"))
						throw new Exception("Invalid column name " + dateColumn);
					con = DbManager.getDbConnection();
					stmt = con.createStatement();
					// The column goes into the SQL text, which is why the identifier pattern is
					// checked first. The table comes from the matched record, not from the
					// request.
					rst = stmt.executeQuery("select max(" + dateColumn.toUpperCase() + ") from " + db.getTableReference(tableRecord.getDestinationSchema(),tableRecord.getDestinationTable()));
					// max yields one row, so MaxDate stays null when the table has no rows.
					while (rst.next()) {
						result.MaxDate = rst.getTimestamp(1);
					}
				}
				catch (Exception e) {
					Util_Logger.warning(logger, "Unable to extract latest timestamp from " + dataModelTable + ": " + e.getMessage(),e);
				}
				finally {
					DbManager.freeDbConnection(con, stmt, rst);
				}
			}
		}
		else 
			Util_Logger.warning(logger, "Detected request to access table [" + dataModelTable + "] outside of data model, denying access");
		return result;		
	}
	
	
	@WebGET(Action=AuthorisationActionEnum.READ)
	@WebContent(MediaType.APPLICATION_JSON)
	public String getStatus() throws Exception {
		String sResult = null;
		LatestDataStatus set = new LatestDataStatus();
		if (Params!= null) {
			String table;
			String[] columns;
			LatestData latest;
			for (String key:Params.keySet()) {
				if (key.startsWith("table")) {
					table = Params.get(key);
					// Only parameter names starting with "table" count. A value like T:C must
					// split into exactly two parts, giving table T and column C.
					columns = Util.getColumns(table, ':');
					if (columns != null && columns.length == 2) {
						latest = getMaxDate(columns[0], columns[1]);
						if (latest != null) set.LatestData.add(latest);
					}
				}
			}
		} 
		// With no parameters the reply is an empty list rather than an error.
		sResult = JsonUtilities.toJson(set);
		return sResult;
	}
}
