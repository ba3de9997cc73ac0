/*
 * Pairs a list of performance records with a flag saying whether they are aggregated.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Common.Monitor.pdrPerformanceRec;

import java.util.List;

class perfDrillDown {
    public boolean                        isAggregated;
    public List<pdrPerformanceRec> perfData;
}
