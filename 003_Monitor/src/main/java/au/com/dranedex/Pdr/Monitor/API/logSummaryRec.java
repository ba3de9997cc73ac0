package au.com.dranedex.Pdr.Monitor.API;

import java.util.Date;

/**
 * One row of the log summary query: the count and latest event of one log level in one interval.
 */
class logSummaryRec {
    public Date SummaryDate;
    /**
     * There is one row per log level, so one interval can yield several rows.
     */
    public String LogLevel;
    public int LogCount;
    public Date LogMaxDate;
}
