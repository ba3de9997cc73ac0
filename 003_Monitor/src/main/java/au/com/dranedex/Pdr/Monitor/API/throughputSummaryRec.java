/*
 * Holds one time slot's throughput figures. ThroughPut is a boxed Double, so unlike the other
 * numbers it can be null.
 */
package au.com.dranedex.Pdr.Monitor.API;

import java.util.Date;

class  throughputSummaryRec{
    public Date StartDateTime;
    public Date EndDateTime;
    public int  NoActiveJobs;
    public double TotalJobSize;
    public Double ThroughPut;
    public double CumulativeJobSize;

}
