/*
 * Holds one time slot's series records, keyed by series name in a HashMap that starts empty.
 */
package au.com.dranedex.Pdr.Monitor.API;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class perfSummaryRec {
    public Date                         StartDateTime;
    public Date                         EndDateTime;
    public Map<String,perfSeriesRec> SeriesData = new HashMap<>();
}
