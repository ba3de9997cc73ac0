/*
 * Pairs one report type's status with its record statuses; Records starts empty and is never null.
 */
package au.com.dranedex.Pdr.Loader.API;

import java.util.ArrayList;
import java.util.List;

class reportConfig {
    public pdrReportTypeConfigStatus Report;
    public List<pdrReportRecordStatus> Records;
    public reportConfig() {
        Records = new ArrayList<>();
    }
}
