/*
 * Wraps report type statuses for the JSON reply of a report status request.
 */
package au.com.dranedex.Pdr.Loader.API;

import java.util.ArrayList;
import java.util.List;

class ReportSet {
	List<pdrReportTypeConfigStatus> reports = new ArrayList<pdrReportTypeConfigStatus>();
}
