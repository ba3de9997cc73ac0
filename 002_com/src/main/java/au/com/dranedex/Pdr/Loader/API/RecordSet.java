/*
 * Wraps record statuses for the JSON reply of a record status request.
 */
package au.com.dranedex.Pdr.Loader.API;

import java.util.ArrayList;
import java.util.List;

class RecordSet {
	List<pdrReportRecordStatus> records = new ArrayList<pdrReportRecordStatus>();
}
