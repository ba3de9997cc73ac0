/*
 * Builds a per-interval count of ERROR and WARNING log messages for one system, application and
 * instance, returned as CSV text with a header row. getStatus reads optional values from Params to
 * set the date range, bucket width and recency window, then asks the database to group
 * PDR_MONITOR_LOG_MESSAGES rows by bucket and level. loadFromRset maps each grouped row. Empty
 * buckets across the range are seeded first so that gaps show as zero rows; the grouped counts are
 * added to them and the buckets are written out in time order.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbTableReader;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@WebPath(value = "/api/system/${system}/${application}/${instanceId}/logger_summary")
public class WebAPIApplicationLoggerSummary implements DbTableReader
{
	/**
	 * Query parameters read by getStatus; when null, no work is done and the method returns null.
	 */
	public Map<String, String> Params;

	/**
	 * Maps one grouped row; the column names match the aliases built in getStatus, so renaming
	 * either side breaks the mapping.
	 */
	@Override
	public logSummaryRec loadFromRset(ResultSet rset) throws SQLException
	{	
		logSummaryRec rec = new logSummaryRec();
		rec.SummaryDate = DbManager.readDate(rset, "SUMMARY_DATE");
		rec.LogLevel = rset.getString("LOG_LEVEL");
		rec.LogCount = rset.getInt("LOG_COUNT");
		rec.LogMaxDate = DbManager.readDate(rset, "LOG_MAX_DATE");
		return rec;
	}

	@WebGET(AuthContext = "system", Action = AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getStatus(@WebParam(source = "system", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String system, @WebParam(source = "application", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String application, @WebParam(source = "instanceId", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String instanceId) throws Exception
	{
		String res = null;
		
		if (Params != null)
		{
			// Work out startDate / endDate
			Date now = Util.dateTruncateTime(new Date());
			// Default range: with today truncated to midnight T, rows after T-4 days and up to T+1
			// day are included.
			Date startDate = Util.dateOffset(now, -4, Calendar.DATE);
			Date endDate = Util.dateOffset(now, +1, Calendar.DATE);

			String paramStart = Params.get("startDate");
			if (!Util.isBlank(paramStart))
			{
				startDate = Util.strToDate(paramStart, "dd/MM/yyyy");
			}
			String paramEnd = Params.get("endDate");
			if (!Util.isBlank(paramEnd))
			{
				// One day is added so that the given end date counts as a whole day under the "<=
				// endDate" test below.
				endDate = Util.dateOffset(Util.strToDate(paramEnd, "dd/MM/yyyy"), +1, Calendar.DATE);
			}

			// Work out what the reporting interval is
			int reportingInterval = 1440;
			String paramReportingInterval = Params.get("reportingInterval");
			if (!Util.isBlank(paramReportingInterval))
			{
				reportingInterval = Integer.parseInt(paramReportingInterval);
				// Zero or a negative value would stop the bucket-seeding loop from ever passing
				// endDate.
				if (reportingInterval <= 0)
				{
					throw new IllegalArgumentException("reportingInterval must be a positive number of minutes");
				}
			}
				
			// Work out what the recency timespan is
			int recentLastMins = 60;
			String paramRecentLastMins = Params.get("recentLastMins");
			if (!Util.isBlank(paramRecentLastMins))
			{
				recentLastMins = Integer.parseInt(paramRecentLastMins);
			}
			// Measured from the current time, not the truncated date; a bucket is recent when its
			// latest message falls after this point.
			Date recencyStart = Util.dateOffset(new Date(), -recentLastMins, Calendar.MINUTE);

			// Build the query to pull back the data
			DbHandler dbHandler = DbManager.getDbHandler();
			pdrMonitorConfigManager configMgr = pdrMonitorConfigManager.getInstance();

			// Load up all of the configured sources for this system, application & instance
			List<pdrMonitorSource> sources = configMgr.getSources(system, application, instanceId);
		
			StringBuilder query = new StringBuilder();
			query.append("select ");
			query.append(dbHandler.getSqlDateRoundUp("EVENT_DATE", reportingInterval));
			query.append(" AS SUMMARY_DATE,LOG_LEVEL,COUNT(1) as LOG_COUNT,MAX(EVENT_DATE) as LOG_MAX_DATE");
			query.append(" from PDR_MONITOR_LOG_MESSAGES");
			// The ids are joined with commas, e.g. ids 3 and 7 give "in (3,7)".
			query.append(" where PDR_MONITOR_ID in (");
			String prefix = "";
			for (pdrMonitorSource source : sources)
			{
				query.append(prefix);
				query.append(source.pdr_monitor_id);
				prefix = ",";
			}
			query.append(")");
			// Start is exclusive and end inclusive.
			query.append(" and EVENT_DATE > ");
			query.append(dbHandler.getSqlDate(startDate));
			query.append(" AND EVENT_DATE <= ");
			query.append(dbHandler.getSqlDate(endDate));
			
			query.append(" GROUP BY ");
			// Must match the bucket expression in the select list, since the selected SUMMARY_DATE
			// is not aggregated.
			query.append(dbHandler.getSqlDateRoundUp("EVENT_DATE", reportingInterval));
			query.append(" ,LOG_LEVEL");

			Connection con = null;
			try
			{ 
				con = DbManager.getDbConnection();

				List<logSummaryRec> logSummary = DbManager.selectObjects(con, query.toString(), this::loadFromRset);

				Map<Date, LogsDaily> daily = new HashMap<>();

				// Keys are bucket end points: with interval 1440 and start T-4, the keys are T-3,
				// T-2, T-1, T and T+1.
				Date summDate = Util.dateOffset(startDate, reportingInterval, Calendar.MINUTE);
				while (summDate.compareTo(endDate) <=  0)
				{
					LogsDaily newRec = new LogsDaily();
					newRec.SummaryDate = summDate;
					daily.put(newRec.SummaryDate, newRec);

					summDate = Util.dateOffset(summDate, reportingInterval, Calendar.MINUTE);
				}

				for (logSummaryRec rec : logSummary)
				{
					LogsDaily logsDaily = daily.get(rec.SummaryDate);

					// A SUMMARY_DATE that matches no seeded key still gets its own bucket instead
					// of being dropped.
					if(logsDaily == null)
					{
						logsDaily = new LogsDaily();
						logsDaily.SummaryDate = rec.SummaryDate;
						daily.put(logsDaily.SummaryDate, logsDaily);
					}

					if (rec.LogLevel.equalsIgnoreCase("ERROR"))
					{
						logsDaily.ErrorCount += rec.LogCount;
						if (rec.LogMaxDate != null)
						{
							// Counts grouped rows, not messages; with one row per bucket and
							// level, each flag ends at 0 or 1.
							if (rec.LogMaxDate.after(recencyStart))
							{
								logsDaily.ErrorIsRecent = logsDaily.ErrorIsRecent + 1;
							}
						}
					}
					else if (rec.LogLevel.equalsIgnoreCase("WARNING"))
					{
						logsDaily.WarningCount += rec.LogCount;
						if (rec.LogMaxDate != null)
						{
							if (rec.LogMaxDate.after(recencyStart))
							{
								logsDaily.WarningIsRecent = logsDaily.WarningIsRecent + 1;
							}
						}
					}
					else
					{
						// Only ERROR and WARNING are accepted, case-insensitively; any other level
						// fails the whole request.
						throw new Exception("Unknown log record status " + rec.LogLevel + " detected");						
					}
				}

				List<LogsDaily> dailys = new ArrayList<>(daily.values());
				// HashMap order is arbitrary, so the buckets are sorted by time before output.
				dailys.sort((LogsDaily left, LogsDaily right) -> { return left.SummaryDate.compareTo(right.SummaryDate); });

				StringBuilder csvBuilder = new StringBuilder();
				csvBuilder.append("Date,WARNING,ERROR,WARNING_IS_RECENT,ERROR_IS_RECENT");
				csvBuilder.append("\r\n");

				for (LogsDaily rec : dailys)
				{
					if (reportingInterval == 1440)
					{
						// Daily buckets are keyed by the following midnight, so one day is taken
						// off to print the day the counts belong to.
						csvBuilder.append(Util.dateToStr(Util.dateOffset(rec.SummaryDate, -1, Calendar.DATE), "yyyy-MM-dd HH:mm:ss"));
					}
					else
					{
						csvBuilder.append(Util.dateToStr(rec.SummaryDate, "yyyy-MM-dd HH:mm:ss"));
					}
					csvBuilder.append(",");
					csvBuilder.append(rec.WarningCount);
					csvBuilder.append(",");
					csvBuilder.append(rec.ErrorCount);
					csvBuilder.append(",");
					csvBuilder.append(rec.WarningIsRecent);
					csvBuilder.append(",");
					csvBuilder.append(rec.ErrorIsRecent);
					csvBuilder.append("\r\n");
				}

				res = csvBuilder.toString();
			}
			finally
			{
				// Runs whether the build succeeds or throws, so the connection is returned on both
				// paths.
				DbManager.freeDbConnection(con);
			}
		}
		
		return res;
	}


}
