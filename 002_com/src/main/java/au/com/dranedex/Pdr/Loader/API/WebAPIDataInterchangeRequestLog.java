/*
 * Returns request log rows as JSON for a date window, with optional request type and status
 * filters. getLog works out the window from optional query parameters in Params, opens a
 * connection and passes everything to loadData. loadData builds a single SELECT on PDR_REQUEST_LOG
 * and maps the rows to pdrRequestLog objects through DbManager.selectObjects. The connection is
 * released in a finally block whether the query succeeds or throws.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrRequestLog;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebContent.MediaType;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebPath("/api/data_interchange/requests/log")
public class WebAPIDataInterchangeRequestLog {

	private static Logger logger = LoggerFactory.getLogger(WebAPIDataInterchangeRequestLog.class);

	public Map<String, String> Params;

	/**
	 * Builds the WHERE clause from an inclusive BETWEEN on REQUEST_DATE plus one IN list for each
	 * non-blank filter, and orders the rows newest first. The caller's connection is used and is
	 * not closed here.
	 */
	public List<pdrRequestLog> loadData(Connection con, Date startDate, Date endDate, String typeFilter,
			String statusFilter) throws Exception {

		DbHandler dbHandler = DbManager.getDbHandler();
		String schema = pdrConfigManager.getInstance().getDefaultManagementSchema();

		StringBuilder sql = new StringBuilder();

		// Create the SQL for the main table
		sql.append("select * from ");
		sql.append(dbHandler.getTableReference(schema, "PDR_REQUEST_LOG"));
		sql.append(" where ");
		sql.append("REQUEST_DATE");
		sql.append(" BETWEEN ");
		sql.append(dbHandler.getSqlDate(startDate));
		sql.append(" and ");
		sql.append(dbHandler.getSqlDate(endDate));

		if (!Util.isBlank(typeFilter)) {
			// Each comma-separated entry is upper-cased, trimmed and has its single quotes doubled
			// before being quoted, and blank entries are dropped. So " open,,done " becomes
			// 'OPEN','DONE', and a filter made only of blanks adds no condition.
			String[] requestTypes = Util.getColumns(typeFilter, ',');
			if (requestTypes != null) {
				String list = "";
				for (String requestType : requestTypes) {
					if (!Util.isBlank(requestType)) {
						if (list.length() > 0) {
							list += ",";
						}
						list += "'" + requestType.toUpperCase().trim().replace("'", "''") + "'";
					}
				}
				if (list.length() > 0) {
					sql.append(" AND ");
					sql.append("REQUEST_TYPE");
					sql.append(" IN (");
					sql.append(list);
					sql.append(")");
				}
			}
		}

		// The status filter follows the same rules as the type filter, applied to the STATUS
		// column.
		if (!Util.isBlank(statusFilter)) {
			String[] statuses = Util.getColumns(statusFilter, ',');
			if (statuses != null) {
				String list = "";
				for (String status : statuses) {
					if (!Util.isBlank(status)) {
						if (list.length() > 0) {
							list += ",";
						}
						list += "'" + status.toUpperCase().trim().replace("'", "''") + "'";
					}
				}
				if (list.length() > 0) {
					sql.append(" AND ");
					sql.append("STATUS");
					sql.append(" IN (");
					sql.append(list);
					sql.append(")");
				}
			}
		}

		// Complete the query
		sql.append(" order by ");
		sql.append("REQUEST_DATE" + " DESC");

		// Create a new result object
		return DbManager.selectObjects(con, pdrRequestLog.class, schema, "PDR_REQUEST_LOG", sql.toString());

	}

	@WebGET(Action = AuthorisationActionEnum.READ)
	@WebContent(MediaType.APPLICATION_JSON)
	public String getLog() throws Exception {

		Connection con = null;
		Date startDate = null;
		Date endDate = null;
		String typeFilter = null;
		String statusFilter = null;

		// Read the query string
		startDate = Util.dateOffset(Util.dateTruncateTime(new Date()), 1, Calendar.DATE);
		startDate = Util.dateOffset(startDate, -5, Calendar.DATE);
		endDate = Util.dateOffset(Util.dateTruncateTime(new Date()), 1, Calendar.DATE);
		if (Params != null) {

			String ds = Params.get("startDate");
			if (!Util.isBlank(ds)) {
				// Dates must be in dd/MM/yyyy form. A given start stays at its midnight, while a
				// given end is moved one day later so that the whole end day falls inside the
				// BETWEEN.
				startDate = Util.strToDate(ds, "dd/MM/yyyy");
			}

			ds = Params.get("endDate");
			if (!Util.isBlank(ds)) {
				endDate = Util.strToDate(ds, "dd/MM/yyyy");
				endDate = Util.dateOffset(endDate, 1, Calendar.DATE);
			}

			ds = Params.get("statusFilter");
			if (!Util.isBlank(ds)) {
				statusFilter = ds;
			}

			ds = Params.get("typeFilter");
			if (!Util.isBlank(ds)) {
				typeFilter = ds;
			}

		}

		try {

			// Open a database connection
			con = DbManager.getDbConnection();

			// Return the result
			return JsonUtilities.listToJson(loadData(con, startDate, endDate, typeFilter, statusFilter));

		} finally {
			DbManager.freeDbConnection(con);
		}

	}
}
