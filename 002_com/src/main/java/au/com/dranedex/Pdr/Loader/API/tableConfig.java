/*
 * Gathers report, record and column configurations into one object; all three lists start empty,
 * so callers can add to them without null checks.
 */
package au.com.dranedex.Pdr.Loader.API;

import java.util.ArrayList;
import java.util.List;

class tableConfig {
    public List<pdrReportTypeConfigStatus> Reports;
    public List<pdrReportRecordStatus> Records;
    public List<columnConfig> Columns;
    public tableConfig() {
        Reports = new ArrayList<>();
        Records = new ArrayList<>();
        Columns = new ArrayList<>();
    }
}
