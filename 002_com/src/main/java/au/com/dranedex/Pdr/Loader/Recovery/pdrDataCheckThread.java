package au.com.dranedex.Pdr.Loader.Recovery;

import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrReportTypeConfig;
import au.com.dranedex.Pdr.Loader.pdrLoaderThread;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the data received for participants. A participant is the confidentiality of its files
 * (the participant id of private reports, PUBLIC for public ones). For each participant and
 * active report type it reports the files loaded, failed and still processing with the time of
 * the last load (PDR_REPORT_AUDIT), and the files that the transaction manifest lists as missing,
 * rejected or timed out (PDR_MANIFEST_LOG).
 */
public class pdrDataCheckThread
{
	private static Logger logger = LoggerFactory.getLogger(pdrDataCheckThread.class);

	/**
	 * Logs the check of each participant and report type, as a warning where files failed or are
	 * missing.
	 * @param theParticipantIds participants to check, null for all
	 * @throws Exception when the tables cannot be read
	 */
	public void performDataCheck(List<String> theParticipantIds) throws Exception
	{
		pdrConfigManager configManager = pdrConfigManager.getInstance();
		DbHandler db = DbManager.getDbHandler();
		String schema = configManager.getDefaultManagementSchema();

		String filter = "";
		if (theParticipantIds != null && !theParticipantIds.isEmpty())
			filter = " where CONFIDENTIALITY in (" + "?,".repeat(theParticipantIds.size() - 1) + "?)";

		// keyed participant:report type
		Map<String, dataCheck> checks = new LinkedHashMap<>();
		Connection conn = null;
		try
		{
			conn = DbManager.getDbConnection();
			// Grouped by status, so each participant and report type gets at most one row per
			// status.
			try (PreparedStatement stmt = conn.prepareStatement("select CONFIDENTIALITY, REPORT_TYPE, FILE_PROCESS_STATUS, count(*), max(FILE_PROCESS_END) from " +
					db.getTableReference(schema, "PDR_REPORT_AUDIT") + filter + " group by CONFIDENTIALITY, REPORT_TYPE, FILE_PROCESS_STATUS order by 1, 2"))
			{
				setParticipants(stmt, theParticipantIds);
				try (ResultSet rs = stmt.executeQuery())
				{
					while (rs.next())
					{
						dataCheck check = getCheck(checks, rs.getString(1), rs.getString(2));
						String status = Util.noNull(rs.getString(3));
						// A null status reads as blank. Statuses other than SUCCESS, PROCESSING
						// and FAILED add to no count.
						if (status.equals("SUCCESS"))
						{
							check.loaded = rs.getInt(4);
							check.lastLoaded = rs.getTimestamp(5);
						}
						else if (status.equals("PROCESSING"))
							check.processing = rs.getInt(4);
						else if (status.equals(pdrLoaderThread.FAILED))
							check.failed += rs.getInt(4);
					}
				}
			}
			try (PreparedStatement stmt = conn.prepareStatement("select CONFIDENTIALITY, REPORT_TYPE, count(*) from " +
					db.getTableReference(schema, "PDR_MANIFEST_LOG") + (filter.isEmpty() ? " where" : filter + " and") +
					" STATUS in ('MISSING','REJECTED','TIMEOUT') group by CONFIDENTIALITY, REPORT_TYPE order by 1, 2"))
			{
				// The same ids bind the same placeholders, which come before the fixed status
				// list.
				setParticipants(stmt, theParticipantIds);
				try (ResultSet rs = stmt.executeQuery())
				{
					while (rs.next())
						getCheck(checks, rs.getString(1), rs.getString(2)).missing = rs.getInt(3);
				}
			}
		}
		finally
		{
			DbManager.freeDbConnection(conn);
		}

		int problems = 0;
		for (Map.Entry<String, dataCheck> entry : checks.entrySet())
		{
			// Takes the report type after the first colon of the key and upper-cases it to match
			// the configuration's keys. Types not in the configuration are still reported; only
			// those found and inactive are skipped.
			pdrReportTypeConfig type = configManager.getConfig().getReportTypeConfig().get(entry.getKey().substring(entry.getKey().indexOf(':') + 1).toUpperCase());
			if (type != null && !type.getIsActive())
				continue;
			dataCheck check = entry.getValue();
			String message = "Data check " + entry.getKey() + ": " + check.loaded + " files loaded (last " +
					(check.lastLoaded == null ? "none" : Util.dateToStr(check.lastLoaded, "yyyy/MM/dd HH:mm:ss")) + "), " + check.failed + " failed, " +
					check.processing + " processing, " + check.missing + " missing in the manifest";
			// Files still processing do not count as a problem.
			if (check.failed + check.missing > 0)
			{
				problems++;
				Util_Logger.warning(logger, message);
			}
			else
				Util_Logger.info(logger, message);
		}
		// The count is of participant and report type pairs with failed or missing files.
		Util_Logger.info(logger, "Data check completed, " + problems + " report types with failed or missing files");
	}

	/**
	 * Files of one participant and report type
	 */
	private static class dataCheck
	{
		int loaded, failed, processing, missing;
		Date lastLoaded;
	}

	private static dataCheck getCheck(Map<String, dataCheck> theChecks, String theParticipant, String theReportType)
	{
		// LinkedHashMap keeps first-seen order, which follows the queries' order by participant
		// and report type.
		return theChecks.computeIfAbsent(theParticipant + ":" + theReportType, k -> new dataCheck());
	}

	private static void setParticipants(PreparedStatement theStmt, List<String> theParticipantIds) throws Exception
	{
		// Null binds nothing, matching the empty filter.
		if (theParticipantIds != null)
			for (int i = 0; i < theParticipantIds.size(); i++)
				theStmt.setString(i + 1, theParticipantIds.get(i));
	}
}
