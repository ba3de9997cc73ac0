/*
 * Builds status views of report type and record configurations, copying each into its status
 * subclass and adding replication details from the audit summaries of the shared configuration.
 * The single-item and Collection overloads all funnel into the List versions. Report statuses
 * match audit rows by report type. Record statuses match them by table, name, sub type and
 * version.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dranedex.Pdr.Loader.Config.pdrConfig;
import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrReportAuditSummary;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecord;
import au.com.dranedex.Pdr.Loader.Config.pdrReportTypeConfig;
import au.com.dorrodor.Common.JSON.JsonUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** This class provides helper methods for generating data replication statuses.
 */
public class DataInterchangeHelper {
	public static pdrReportTypeConfigStatus populateReportStatus(pdrReportTypeConfig reportCfg) {
		// The one-element input yields one status, so get(0) stays in range.
		return populateReportStatus(Arrays.asList(reportCfg)).get(0);
	}
	public static List<pdrReportTypeConfigStatus> populateReportStatus(Collection<pdrReportTypeConfig> reportCfgs){
		// Copying into an ArrayList makes the call bind to the List overload rather than recurse
		// into this one.
		return populateReportStatus(new ArrayList<pdrReportTypeConfig>(reportCfgs));
	}
	public static List<pdrReportTypeConfigStatus> populateReportStatus(List<pdrReportTypeConfig> reportCfgs){
		pdrConfig cfg = pdrConfigManager.getInstance().getConfig();
		// The map is keyed by upper-cased report type, so types that differ only by case collapse
		// to the later one. The returned list follows map order, not input order.
		Map<String,pdrReportTypeConfigStatus> map = new HashMap<String,pdrReportTypeConfigStatus>();
		
		pdrReportTypeConfigStatus rts;
		for (pdrReportTypeConfig rt:reportCfgs) {
			// Copy the configuration into a status object via JSON
			rts = JsonUtilities.fromJson(JsonUtilities.toJson(rt), pdrReportTypeConfigStatus.class);

			// Set status for report based on active and paused
			if (rt.getLoadingPaused()) rts.Status = "PAUSED";
			else if (rt.getIsActive()) rts.Status = "ACTIVE";
			else rts.Status = "INACTIVE";
			
			map.put(rts.getReportType().toUpperCase(),rts);
		}
		
		// Extract replication statistics for each report type: the latest load, and the records it
		// loaded into all of the report type's tables (the audit rows of its PDR_REPORT_ID)
		pdrReportTypeConfigStatus status;
		Map<String,Long> lastReportIds = new HashMap<String,Long>();
		// The first pass keeps, per report type, the latest non-null end time and the report id of
		// that audit row. Rows whose type is not in the input are ignored.
		for (pdrReportAuditSummary it:cfg.getReportAuditSummary().values()) {
			status = map.get(it.report_type.toUpperCase());
			if (status != null && it.last_process_end != null
					&& (status.LastReplicated == null || it.last_process_end.after(status.LastReplicated))) {
				status.LastReplicated = it.last_process_end;
				lastReportIds.put(it.report_type.toUpperCase(), it.pdr_report_id);
			}
		}
		// The second pass sums record counts over every audit row with that id. For example, id 5
		// rows of 100 and 50 records on two tables give 150, while an older id 4 row adds nothing.
		for (pdrReportAuditSummary it:cfg.getReportAuditSummary().values()) {
			status = map.get(it.report_type.toUpperCase());
			Long lastReportId = lastReportIds.get(it.report_type.toUpperCase());
			if (status != null && lastReportId != null && lastReportId == it.pdr_report_id) {
				status.LastProcessRecords = (status.LastProcessRecords == null ? 0 : status.LastProcessRecords) + it.last_process_records;
			}
		}

		// Return list of populated report statuses
		return new ArrayList<pdrReportTypeConfigStatus>(map.values());
	}
	
	public static pdrReportRecordStatus populateRecordStatus(pdrReportRecord record) {
		return populateRecordStatus(Arrays.asList(record)).get(0);
	}
	public static List<pdrReportRecordStatus> populateRecordStatus(Collection<pdrReportRecord> records){
		return populateRecordStatus(new ArrayList<pdrReportRecord>(records));
	}
	public static List<pdrReportRecordStatus> populateRecordStatus(List<pdrReportRecord> records){
		List<pdrReportRecordStatus> statusRecords = new ArrayList<pdrReportRecordStatus>();
		pdrConfig cfg = pdrConfigManager.getInstance().getConfig();
		// Audit rows are grouped by destination table with exact-case keys, so a record whose
		// table differs only by case finds none.
		Map<String,List<pdrReportAuditSummary>> auditMap = new HashMap<String,List<pdrReportAuditSummary>>(); 
		for (pdrReportAuditSummary auditSummary: cfg.getReportAuditSummary().values()) {
			List<pdrReportAuditSummary> auditList = auditMap.get(auditSummary.destination_table);
			// Build index of report audit summary list
			if (auditList == null) {
				auditList = new ArrayList<pdrReportAuditSummary>();
				auditMap.put(auditSummary.destination_table, auditList);
			}
			auditList.add(auditSummary);
		}
		
		List<pdrReportAuditSummary> auditList;
		for (pdrReportRecord pdrRecord:records) {
			pdrReportRecordStatus record = JsonUtilities.fromJson(JsonUtilities.toJson(pdrRecord),  pdrReportRecordStatus.class);
			// For example, name A, sub type B and version 3 give ReportId A:B:3.
			record.ReportId = record.getReportName() + ":" + record.getReportSubType() + ":" + record.getVersion();
			record.Status = record.getIsActive()?"ACTIVE":"INACTIVE";
			
			auditList = auditMap.get(pdrRecord.getDestinationTable());
			if (auditList != null) {
				for (pdrReportAuditSummary auditSummary:auditList) {
					// Name and sub type match ignoring case, and version must be equal. The latest
					// non-null end time among the matches becomes LastReplicated, which stays null
					// if none match.
					if (record.getReportName().equalsIgnoreCase(auditSummary.report_name) && 
						record.getReportSubType().equalsIgnoreCase(auditSummary.report_sub_type) && 
						record.getVersion() == auditSummary.version) {
						if (auditSummary.last_process_end != null) {
							if (record.LastReplicated == null) {
								record.LastReplicated = auditSummary.last_process_end;
							}
							else if (auditSummary.last_process_end.after(record.LastReplicated)) {
								record.LastReplicated = auditSummary.last_process_end;
							}
						}
					}
				}
			}
			statusRecords.add(record);
		}
		return statusRecords;
	}
}
