/*
 * Throughput report holder with a date range, a count of ignored records, and a list of per-slot
 * throughput records that starts as an empty ArrayList.
 */
package au.com.dranedex.Pdr.Monitor.API;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class throughputSummaryReport {
    public Date                                         StartDateTime;
    public Date                                         EndDateTime;
    public int                                          IgnoredRecords;
    public List<throughputSummaryRec> ThroughputData = new ArrayList<throughputSummaryRec> ();
}
