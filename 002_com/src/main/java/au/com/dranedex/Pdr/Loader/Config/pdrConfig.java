package au.com.dranedex.Pdr.Loader.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one complete configuration snapshot. The maps are plain HashMaps, so callers that change
 * one after it is published must coordinate on their own.
 */
public class pdrConfig
{

    //Stores all the automarket configuration
    private Map<String, pdrMarketConfig> MarketConfig = new HashMap<String, pdrMarketConfig>(); //Key is Market
   

    //Stores all the Report Type configuration
    private Map<String, pdrReportTypeConfig> ReportTypeConfig = new HashMap<String, pdrReportTypeConfig>(); //Key is Report Type
   
    
    //The top map's key is "report_name:report_subtype:version" and the inner map's key is destination table
    private Map<String,Map<String, pdrReportRecord>> ReportRecordConfig = new HashMap<String,Map<String, pdrReportRecord>>();

    //Stores all the report row filters
    private Map<String, pdrReportRowFilter> RowFilter = new HashMap<String, pdrReportRowFilter>(); //Key is Name

    //Stores all the column transforms
    private Map<String, pdrReportColumnTransform> ColumnTransforms = new HashMap<String, pdrReportColumnTransform>(); //Key is Name

    //Stores all the subscribed reports audit rows
    private Map<String, pdrReportAuditSummary> ReportAuditSummary = new HashMap<String, pdrReportAuditSummary>(); //Key is Report Type



    
    /**
     * @return the ReportTypeConfig
     */
    public Map<String, pdrReportTypeConfig> getReportTypeConfig() {
        // Returns the live map, not a copy, so changes made through it are seen by every holder of
        // this snapshot.
        return ReportTypeConfig;
    }

    /**
     * @param ReportTypeConfig the ReportTypeConfig to set
     */
    public void setReportTypeConfig(Map<String, pdrReportTypeConfig> ReportTypeConfig) {
        this.ReportTypeConfig = ReportTypeConfig;
    }

    /**
     * @return the ReportRecordConfig
     */
    public Map<String,Map<String, pdrReportRecord>> getReportRecordConfig() {
        // Outer key is built as "name:subtype:version" with a blank subtype written as "NULL",
        // e.g. "DISPATCH:PRICE:3" or "DISPATCH:NULL:3". Lookups must build the key the same way or
        // they will miss.
        return ReportRecordConfig;
    }

    /**
     * @param ReportRecordConfig the ReportRecordConfig to set
     */
    public void setReportRecordConfig(Map<String,Map<String, pdrReportRecord>> ReportRecordConfig) {
        // Replaces the map reference, so anything still holding the previous map keeps the old
        // contents.
        this.ReportRecordConfig = ReportRecordConfig;
    }

    /**
     * @return the RowFilter
     */
    public Map<String, pdrReportRowFilter> getRowFilter() {
        return RowFilter;
    }

    /**
     * @param RowFilter the RowFilter to set
     */
    public void setRowFilter(Map<String, pdrReportRowFilter> RowFilter) {
        this.RowFilter = RowFilter;
    }

    /**
     * @return the ColumnTransforms
     */
    public Map<String, pdrReportColumnTransform> getColumnTransforms() {
        return ColumnTransforms;
    }

    /**
     * @param ColumnTransforms the ColumnTransforms to set
     */
    public void setColumnTransforms(Map<String, pdrReportColumnTransform> ColumnTransforms) {
        this.ColumnTransforms = ColumnTransforms;
    }

    /**
     * @return the MarketConfig
     */
    public Map<String, pdrMarketConfig> getMarketConfig() {
        return MarketConfig;
    }

    /**
     * @param MarketConfig the MarketConfig to set
     */
    public void setMarketConfig(Map<String, pdrMarketConfig> MarketConfig) {
        this.MarketConfig = MarketConfig;
    }

    /**
     * @return the ReportAuditSummary
     */
    public Map<String, pdrReportAuditSummary> getReportAuditSummary() {
        return ReportAuditSummary;
    }

    /**
     * @param ReportAuditSummary the ReportAuditSummary to set
     */
    public void setReportAuditSummary(Map<String, pdrReportAuditSummary> ReportAuditSummary) {
        this.ReportAuditSummary = ReportAuditSummary;
    }

   
	
}
