/*
 * Report record with its identifier, current status and time of last replication added.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dranedex.Pdr.Loader.Config.pdrReportRecord;

import java.util.Date;

public class pdrReportRecordStatus extends pdrReportRecord {
    public String ReportId;
    public String Status;
    public Date LastReplicated;
}
