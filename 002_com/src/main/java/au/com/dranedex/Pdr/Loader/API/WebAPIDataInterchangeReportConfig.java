/*
 * Serves one report type's configuration over the web: a GET returns the report's status plus the
 * status of destination tables found through the audit summaries, and a POST applies one action to
 * that report. All reads go through the pdrConfigManager singleton's cached pdrConfig. State
 * changes are made on a clone, written with saveReportTypeConfig, and then the cache is flagged
 * expired so the next read picks them up. Subscription actions first update the
 * PDR_REPORT_TYPE_CONFIG row directly through JDBC and then go through the same save step.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dranedex.Pdr.Loader.Config.pdrConfig;
import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrReportAuditSummary;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecord;
import au.com.dranedex.Pdr.Loader.Config.pdrReportTypeConfig;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebContent.MediaType;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebHelper;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebPath("/api/data_interchange/reports/${report_type}/config")
public class WebAPIDataInterchangeReportConfig {

	private static Logger logger = LoggerFactory.getLogger(WebAPIDataInterchangeReportConfig.class);

	public Map<String, String> Params;

	/**
	 * The path variable is upper-cased before the report type lookup, so "abc" and "ABC" find the
	 * same entry. An unknown type leaves result null and ends in the exception below rather than
	 * an empty JSON object.
	 */
	@WebGET(Action = AuthorisationActionEnum.READ)
	@WebContent(MediaType.APPLICATION_JSON)
	public String getStatus(@WebParam(source = "report_type", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String reportType) throws Exception {

		Connection con = null;
		// Create a new result object
		reportConfig result = null;

		// Load the base configuration
		pdrConfigManager cm = pdrConfigManager.getInstance();
		pdrConfig config = cm.getConfig();

		pdrReportTypeConfig rc = config.getReportTypeConfig().get(reportType.toUpperCase());
		if (rc != null) {
			// Populate report config
			result = new reportConfig();
			result.Report = DataInterchangeHelper.populateReportStatus(rc);

			// Go through the audit summary looking for tables for configuration
			List<pdrReportRecord> records = new ArrayList<pdrReportRecord>();
			Collection<pdrReportAuditSummary> auditSummaries = config.getReportAuditSummary().values();
			// Every audit summary in the cache is scanned. Only those whose report_type matches
			// case-insensitively count, and for each one the record map for its report name, sub
			// type and version is fetched from the default management schema.
			for (pdrReportAuditSummary ras : auditSummaries) {
				if (ras.report_type.equalsIgnoreCase(rc.getReportType())) {
					// We found a matching audit summary record
					Map<String, pdrReportRecord> rtm = cm.getReportRecord(cm.getDefaultManagementSchema(), ras.report_name, ras.report_sub_type,
							ras.version, null, false);
					// The destination table is upper-cased to look up its record, and summaries
					// whose table has no record are skipped, so Records can end up empty.
					pdrReportRecord rt = rtm.get(ras.destination_table.toUpperCase());
					if (rt != null) {
						records.add(rt);
					}
				}
			}

			result.Records = DataInterchangeHelper.populateRecordStatus(records);
		}

		if (result != null) {
			return JsonUtilities.toJson(result);
		} else {
			throw new Exception("Invalid REPORT_TYPE " + reportType + " requested via web API");
		}

	}

	/**
	 * Writes the action code (1 for SUBSCRIBE, 2 for UNSUBSCRIBE) into SUBSCRIPTION_REQUESTED for
	 * the matching report type row. Any failure, including an SQL error, is logged and not
	 * rethrown, so the caller carries on and still reports success.
	 */
	private void performSubscription(String reportType, int action) throws ApplicationException {

		Connection dbCon = null;
		PreparedStatement dbStmt = null;
		int recordsUpdated = 0;

		try {

			String sql = "update " + DbManager.getDbHandler().getTableReference(
					pdrConfigManager.getInstance().getDefaultManagementSchema(), "PDR_REPORT_TYPE_CONFIG")
					+ " set SUBSCRIPTION_REQUESTED = ? where REPORT_TYPE = ?";
			dbCon = DbManager.getDbConnection();
			dbStmt = dbCon.prepareStatement(sql);
			dbStmt.setInt(1, action);
			dbStmt.setString(2, reportType);
			recordsUpdated = dbStmt.executeUpdate();

			// A count other than one means that no row, or several rows, matched. It is only
			// logged as a warning, and the update is still committed.
			if (recordsUpdated == 1) {
				Util_Logger.info(logger, "Registered subscription request for report " + reportType);
			} else {
				// No single matching report type row
				Util_Logger.warning(logger,
						"Undefined report type " + reportType + " detected when processing subscription action");
			}
			dbStmt.close();

			// Save the updates immediately
			dbCon.commit();

		} catch (Exception e) {
			Util_Logger.error(logger, "Error subscribing to report " + reportType + ": " + e.getMessage(), e);
		} finally {
			// Runs on every path, so the connection and statement are handed back even when
			// prepare or execute throws.
			DbManager.freeDbConnection(dbCon, dbStmt);
		}

	}

	private String processUpdateStatus(String reportType, String postData) throws Exception {

		Map<String, String> items = WebHelper.queryStringToMap(postData);
		if (!Util.isBlank(reportType)) {
			// Load the data
			pdrConfigManager configManager = pdrConfigManager.getInstance();
			// Unlike getStatus, the key is used exactly as given, without upper-casing.
			pdrReportTypeConfig rc0 = configManager.getConfig().getReportTypeConfig().get(reportType);
			if (rc0 != null) {

				// Clone the config and potentially change it
				pdrReportTypeConfig rc = (pdrReportTypeConfig) ObjectUtilities.deepClone(rc0);

				// Process request action
				String status = items.get("action");
				// The SYSTEM market check runs before the action is examined, so every action,
				// SUBSCRIBE included, is refused for such reports. PAUSED sets only the pause flag
				// and keeps isActive, while ACTIVE and INACTIVE both clear the pause flag.
				if (!Util.isBlank(status)) {
					if (Util.noNull(rc.getMarket()).equalsIgnoreCase("SYSTEM")) {
						// Can't change a system report
						throw new Exception("Unable to modify SYSTEM report status");
					} else if (status.equalsIgnoreCase("ACTIVE")) {
						rc.setIsActive(true);
						rc.setIsPaused(false);
					} else if (status.equalsIgnoreCase("PAUSED")) {
						rc.setIsPaused(true);
					} else if (status.equalsIgnoreCase("INACTIVE")) {
						rc.setIsActive(false);
						rc.setIsPaused(false);
					} else if (status.equalsIgnoreCase("SUBSCRIBE")) {
						// The flags are left alone here, so the save below writes the clone back
						// unchanged after the direct SUBSCRIPTION_REQUESTED update.
						performSubscription(reportType, 1);
					} else if (status.equalsIgnoreCase("UNSUBSCRIBE")) {
						performSubscription(reportType, 2);
					} else {
						throw new Exception("Unknown status " + status + " in update request for REPORT_TYPE "
								+ reportType);
					}

					// Save the record and reload the cache

					configManager.saveReportTypeConfig(rc);
					configManager.setCacheExpired(true);

					// Return response (which will shortly become out of date)
					String result = "Updated configuration for REPORT_TYPE " + reportType + ", action = " + status;
					Util_Logger.info(logger, result);
					return result;

				} else {
					throw new Exception("Status action not defined in update request for REPORT_TYPE " + reportType);
				}
			} else {
				throw new Exception("Invalid REPORT_TYPE " + reportType + " detected in POST data");
			}
		} else {
			throw new Exception("Unble to find REPORT_TYPE in POST data");
		}

	}

	/**
	 * Expects a form-encoded body such as action=PAUSED, with the report type taken from the path.
	 * A blank body is rejected before any parsing.
	 */
	@WebPOST(Action = AuthorisationActionEnum.WRITE)
	@WebContent(MediaType.TEXT_XML)
	public String updateReportTypeConfig(@WebParam(source = "_body", mandatory = true, validatorParam = WebParamValidationEnum.PASSTHROUGH) String postData,
			@WebParam(source = "report_type", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String reportType) throws Exception {
		if (!Util.isBlank(postData)) {
			// Data is in the format action=ACTIVE|PAUSED|INACTIVE|SUBSCRIBE|UNSUBSCRIBE
			return processUpdateStatus(reportType, postData);
		} else {
			throw new Exception("Detected empty POST data");
		}
	}

}
