/*
 * Report-type configuration with its status, last replication time and the record count of its
 * last process run.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dranedex.Pdr.Loader.Config.pdrReportTypeConfig;

import java.util.Date;

public class pdrReportTypeConfigStatus extends pdrReportTypeConfig 
{
	public String Status;
	public Date LastReplicated;
	public Integer LastProcessRecords;
}
