package au.com.dranedex.Pdr.Monitor.API;

import java.util.Date;

/**
 * Minimum, average and maximum replication seconds of the interval ending at PeriodEnding.
 */
class dataInterchangePerformanceSummaryRec {
    public Date PeriodEnding;
    /**
     * Doubles, so the average keeps fractions of a second.
     */
    public double ReplicationMin;
    public double ReplicationAvg;
    public double ReplicationMax;
}
