/*
 * Reports heartbeat health for one system's batcher sources as JSON. The latest END_DATE of
 * HEARTBEAT file IDs is read from PDR_MONITOR_PERFORMANCE, looking back five times the configured
 * Marketnet timeout. Rows are mapped through this class's own loadFromRset. Each heartbeat is then
 * marked OK or ALERT against a cut-off one timeout back. When no heartbeat rows are found, a
 * single HEARTBEAT entry with ALERT is returned in their place.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbTableReader;
import au.com.dorrodor.Common.JSON.JsonUtilities;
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
import java.util.List;
import java.util.Map;

@WebPath("/api/system/${system}/marketnet/performance")
public class WebAPIMarketnetStatus implements DbTableReader {
    /**
     * Query parameters. Only "pdrBatcher" is read, to pick the batcher instance.
     */
    public Map<String, String> Params;

    /**
     * Row mapper used by DbManager.selectObjects. It reads only the two columns that the grouped
     * query selects. Status is set later by getStatus.
     */
    @Override
    public MarketnetStatus loadFromRset(ResultSet rs) throws SQLException {
        MarketnetStatus obj = new MarketnetStatus();

        obj.FileId = rs.getString("FILE_ID");
        obj.LastHeartbeat = rs.getTimestamp("LAST_HEARTBEAT");

        return obj;
    }

    @WebGET(AuthContext = "system", Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getStatus(@WebParam(source = "system", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String system) throws Exception {
        Connection conn = null;
        List<MarketnetStatus> stats = new ArrayList<MarketnetStatus>();

        pdrMonitorConfigManager cfg = pdrMonitorConfigManager.getInstance();

        List<pdrMonitorSource> batcherSources = cfg.getSources(
                system,
                "pdrBatcher",
                Params.get("pdrBatcher"));
        try {
            // The timeout is read from configuration on each request, and both time windows below
            // are derived from it.
            int MarketnetTimeout = cfg.getConfig().Monitor.DataInterchange.MarketnetTimeoutMins;

            conn = DbManager.getDbConnection();

            StringBuilder sql = new StringBuilder();
            // The IN list is filled with the monitor ID of each batcher source, separated by
            // commas.
            sql.append("select p.FILE_ID, max(p.END_DATE) as LAST_HEARTBEAT from PDR_MONITOR_PERFORMANCE p");
            sql.append(" where p.PDR_MONITOR_ID in (");

            String delim = "";

            for (pdrMonitorSource src : batcherSources) {
                sql.append(delim);
                sql.append(src.pdr_monitor_id);

                delim = ",";
            }

            sql.append(") and p.START_DATE > ");
            // The query window is five timeouts wide. For example, a 10-minute timeout reads
            // heartbeats that started in the last 50 minutes.
            Date timeCutoff = Util.dateOffset(new Date(), -MarketnetTimeout*5, Calendar.MINUTE);
            // The cut-off is formatted by the database handler, so the literal fits the dialect in
            // use.
            sql.append(DbManager.getDbHandler().getSqlDate(timeCutoff));
            sql.append(" and p.FILE_ID like '%HEARTBEAT%'");
            sql.append(" group by p.FILE_ID");

            stats = DbManager.selectObjects(conn, sql.toString(), this);

            if (stats.size() > 0) {
                // A heartbeat counts as fresh if its last END_DATE is no older than one timeout.
                // With a 10-minute timeout, a heartbeat 12 minutes old is an ALERT and one 8
                // minutes old is OK.
                Date latestHeartbeat = Util.dateOffset(new Date(), -MarketnetTimeout, Calendar.MINUTE);

                for (MarketnetStatus stat : stats) {
                    // A null max END_DATE is treated as missing and raised as an alert.
                    if (stat.LastHeartbeat == null) {
                        stat.Status = "ALERT";

                    } else {
                        if (stat.LastHeartbeat.before(latestHeartbeat)) {
                            stat.Status = "ALERT";

                        } else {
                            stat.Status = "OK";
                        }
                    }
                }

            } else {
                // With no heartbeat inside the five-timeout window, one synthetic ALERT entry is
                // returned so the caller still sees a failure.
                MarketnetStatus stat = new MarketnetStatus();

                stat.FileId = "HEARTBEAT";
                stat.Status = "ALERT";

                stats.add(stat);
            }

        } finally {
            DbManager.freeDbConnection( conn );
        }

        // Serialised after the connection has been freed. stats is never empty at this point.
        return JsonUtilities.listToJson( stats );
    }
}
