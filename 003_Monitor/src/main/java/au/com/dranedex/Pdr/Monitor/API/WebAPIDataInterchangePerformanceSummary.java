/*
 * Builds a CSV of replication minimum, average and maximum per reporting period for one system.
 * Only loader sources are used. Their stats are loaded through getDIPerfDataStats over the
 * helper's file IDs, time window and interval. The rows are then written with a fixed header and
 * CRLF line endings. The database connection is released in a finally block.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;

import java.sql.Connection;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

@WebPath("/api/system/${system}/data_interchange/performanceSummary")
public class WebAPIDataInterchangePerformanceSummary {
    /**
     * Query parameters that the helper reads for file IDs, dates, interval and loader instance.
     */
    public Map<String, String> Params;

    @WebGET(AuthContext = "system", Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.TEXT_CSV)
    public String getStatus(@WebParam(source = "system", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String system) throws Exception {
        dataInterchangePerfDataStats dataService;
        PerformanceHelperDataInterchange helper = new PerformanceHelperDataInterchange(Params);

        List<dataInterchangePerformanceSummaryRec> list;

        pdrMonitorConfigManager configManager = pdrMonitorConfigManager.getInstance();
        // Unlike the detail endpoint, this one asks for no batcher sources, because the summary
        // stats come from loader sources alone.
        List<pdrMonitorSource> sources = configManager.getSources(
                system,
                "pdrLoader",
                helper.pdrLoaderInstance);

        Connection conn = null;
        try {
            conn = DbManager.getDbConnection();

            dataService = new getDIPerfDataStats();

            list = dataService.loadData(
                    conn,
                    sources,
                    helper.fileIDList,
                    helper.startDateTime,
                    helper.endDateTime,
                    helper.reportingInterval);

            // Generate CSV
            StringBuilder sb = new StringBuilder();
            // The header has four columns and must match the order in which each row appends
            // PeriodEnding, Min, Avg and Max below.
            sb.append("Date");
            sb.append(",");
            sb.append("Replication_Min");
            sb.append(",");
            sb.append("Replication_Avg");
            sb.append(",");
            sb.append("Replication_Max");
            sb.append("\r\n");

            for (dataInterchangePerformanceSummaryRec rec : list) {
                // When the interval is exactly 1440, each row is labelled one calendar day before
                // its PeriodEnding. For any other interval, PeriodEnding is printed as it is.
                if (helper.reportingInterval == 1440) {
                    sb.append(Util.dateToStr(Util.dateOffset(rec.PeriodEnding, -1, Calendar.DATE), "yyyy-MM-dd HH:mm:ss"));

                } else {
                    sb.append(Util.dateToStr(rec.PeriodEnding, "yyyy-MM-dd HH:mm:ss"));
                }
                sb.append(",");
                sb.append(rec.ReplicationMin);
                sb.append(",");
                sb.append(rec.ReplicationAvg);
                sb.append(",");
                sb.append(rec.ReplicationMax);
                // Rows end in CRLF, the same as the header line. An empty list gives a CSV with
                // only the header.
                sb.append("\r\n");
            }

            return sb.toString();

        } finally {
            // Releases the connection whether the stats load succeeds or throws. conn may be null
            // if acquisition failed.
            DbManager.freeDbConnection(conn);
        }
    }
}
