package au.com.dranedex.Pdr.Monitor.API;

import java.util.Date;

/**
 * The warning and error counts of one reporting interval, ending at SummaryDate.
 */
class LogsDaily {
    /**
     * The end of the interval the counts cover, not its start.
     */
    public Date SummaryDate;
    public int WarningCount;
    public int ErrorCount;
    /**
     * These flags are ints rather than booleans, and nothing here limits their range.
     */
    public int WarningIsRecent;
    public int ErrorIsRecent;
}
