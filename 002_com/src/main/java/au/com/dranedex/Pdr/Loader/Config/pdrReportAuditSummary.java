package au.com.dranedex.Pdr.Loader.Config;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * One row of PDR_REPORT_AUDIT_SUMMARY: the last load of a report record by a report type.
 */
public class pdrReportAuditSummary
{
	public String report_type;
	public String report_name;
	public String report_sub_type;
	public int version;
	public String destination_table;
	public Date last_process_start;
	public Date last_process_end;
	public int last_process_records;
	public long pdr_report_id;

	/**
	 * The key of the row: report type, report name, sub type, version and destination table.
	 */
	public String getId() {
		// Example: type A, name B, no sub type, version 2, table T gives "A:B:null:2:T". A null
		// field appears as the text null.
		return report_type+":"+report_name+":"+report_sub_type+":"+version+":"+destination_table;
	}

	public void loadProperties(ResultSet resultSet) throws SQLException {
		report_type = resultSet.getString("REPORT_TYPE");
		report_name = resultSet.getString("REPORT_NAME");
		report_sub_type = resultSet.getString("REPORT_SUB_TYPE");
		// VERSION and LAST_PROCESS_RECORDS read as 0 when null, since getInt has no null.
		version = resultSet.getInt("VERSION");
		destination_table = resultSet.getString("DESTINATION_TABLE");
		last_process_start = resultSet.getTimestamp("LAST_PROCESS_START");
		last_process_end = resultSet.getTimestamp("LAST_PROCESS_END");
		last_process_records = resultSet.getInt("LAST_PROCESS_RECORDS");
		pdr_report_id = resultSet.getLong("PDR_REPORT_ID");
	}
}
