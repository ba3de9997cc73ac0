/*
 * Plain holder of one series' job figures: name, active jobs, sizes and durations.
 */
package au.com.dranedex.Pdr.Monitor.API;

class perfSeriesRec{
    public String SeriesName;
    public int    NoActiveJobs;
    public long   PeakJobSize;
    public long   AverageJobSize;
    public long   AccumulatedDuration;
    public long   TimeWeightedJobSummation;
    public long   TotalJobSize;
}
