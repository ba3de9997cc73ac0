/*
 * Report holder with a date range, a reporting interval and a list of summary records that starts
 * as an empty ArrayList.
 */
package au.com.dranedex.Pdr.Monitor.API;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class perfSummaryReport {
    public Date                     StartDateTime;
    public Date                     EndDateTime;
    public int                      ReportingInterval;
    public List<perfSummaryRec> PerformanceData = new ArrayList<perfSummaryRec>();
}
