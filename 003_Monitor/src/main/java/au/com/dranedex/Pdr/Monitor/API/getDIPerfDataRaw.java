/*
 * Returns one record per paired l and b file row, using the same self-join of
 * PDR_MONITOR_PERFORMANCE but with no averaging, and computes stage durations in Java from the raw
 * timestamps. loadData builds the query and runs it with this instance as the row reader. When
 * exactly one file id without a wildcard is requested, it also drops rows that repeat the previous
 * interval or are the legacy twin of the previous file. loadFromRset looks up the SLA
 * configuration for each row from that row's own file id.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorDataInterchangePerfSLA;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbTableReader;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class getDIPerfDataRaw implements DbTableReader, dataInterchangePerfData {
	private static Logger logger = LoggerFactory.getLogger(getDIPerfDataRaw.class);

	private Date readDate(ResultSet rs, String colName) throws SQLException {
		Timestamp ts = rs.getTimestamp(colName);

		if (rs.wasNull())
			return null;

		return new Date(ts.getTime());
	}

	/**
	 * Returns the seconds from startDate to endDate as a fraction, or null if either is missing.
	 * The result is negative when the end comes first. For example, 10:00:00 to 10:01:30.500 gives
	 * 90.5.
	 */
	private Double dateDiff(Date startDate, Date endDate) {
		if (startDate == null)
			return null;

		if (endDate == null)
			return null;

		return ((double) ((endDate.getTime() - startDate.getTime()))) / 1000.0;
	}

	@Override
	public dataInterchangePerformanceRec loadFromRset(ResultSet rs) throws SQLException {
		dataInterchangePerformanceRec result = new dataInterchangePerformanceRec();

		result.setDataSource(rs.getString("DATA_SOURCE"));
		result.setFileId(rs.getString("FILE_ID"));
		// Each raw row describes exactly one file.
		result.setNoRecords(1);
		result.setFilename(rs.getString("FILE_NAME"));
		result.setFileExtension(rs.getString("FILE_EXTENSION"));
		result.setIntervalEndDate(this.readDate(rs, "INTERVAL_END_DATE"));
		// getInt yields 0 when the size or row count is NULL.
		result.setFileSize(rs.getInt("FILE_SIZE"));
		result.setDatabaseRows(rs.getInt("DATABASE_ROWS"));

		pdrMonitorDataInterchangePerfSLA conf = PerformanceHelperDataInterchange
				.getPerformanceConf(result.getFileId());

		// The start defaults to the creation time, which makes the first stage 0 seconds. With a
		// configuration and an interval end, it becomes interval end minus the business cycle, so
		// 14:30 minus 30 minutes gives 14:00.
		Date startDate = this.readDate(rs, "AEMO_CREATE_DATE");

		if (conf != null && result.getIntervalEndDate() != null) {
			startDate = Util.dateOffset(result.getIntervalEndDate(), -conf.BusinessCycleMins, Calendar.MINUTE);
		}

		Date dt1 = this.readDate(rs, "AEMO_CREATE_DATE");
		Date dt2 = this.readDate(rs, "AEMO_DISTRIBUTE_DATE");
		Date dt3 = this.readDate(rs, "BATCHER_START_DATE");
		Date dt4 = this.readDate(rs, "BATCHER_END_DATE");
		Date dt5 = this.readDate(rs, "LOADER_START_DATE");
		Date dt6 = this.readDate(rs, "LOADER_END_DATE");

		result.setIntervalStartDate(startDate);

		// Each stage runs from one timestamp to the next, chaining from the start point to the l
		// end. A null timestamp nulls both stages that touch it.
		result.setAemoCreateSeconds(this.dateDiff(startDate, dt1));
		result.setAemoDistributeSeconds(this.dateDiff(dt1, dt2));
		result.setBatcherStartSeconds(this.dateDiff(dt2, dt3));
		result.setBatcherEndSeconds(this.dateDiff(dt3, dt4));
		result.setLoaderStartSeconds(this.dateDiff(dt4, dt5));
		result.setLoaderEndSeconds(this.dateDiff(dt5, dt6));
		// End-to-end is measured directly from start to l end, so it keeps a value when only a
		// middle timestamp is null.
		result.setEnd2EndSeconds(this.dateDiff(startDate, dt6));

		if (conf != null)
			result.setEnd2EndSLA((double) conf.EndToEndSLA);

		return result;
	}

	public List<dataInterchangePerformanceRec> loadData(Connection connection, List<pdrMonitorSource> bSources,
			List<pdrMonitorSource> lSources, Date fromDate, Date toDate, List<String> fileIds, String sFileName)
			throws Exception {
		DbHandler dbHandler = DbManager.getDbHandler();
		// Duplicate filtering needs one concrete file id, so an id containing * leaves it off.
		boolean filterDuplicates = false;
		boolean hasConfig = false;

		if (fileIds.size() == 1) {
			String fileId = fileIds.get(0);

			// The legacy id is added to the caller's list in place.
			fileIds.add(fileId + "_LEGACY");

			filterDuplicates = fileId.contains("*") == false;

			hasConfig = PerformanceHelperDataInterchange.getPerformanceConf(fileId) != null;
		}

		StringBuilder sql = new StringBuilder();

		sql.append(" select");
		sql.append(" l.DATA_SOURCE");
		sql.append(" ,l.FILE_ID");
		sql.append(" ,l.FILE_NAME");
		sql.append(" ,l.FILE_EXTENSION");
		sql.append(" ,l.INTERVAL_END_DATE");
		sql.append(" ,l.CONTENT_CREATION_DATE as AEMO_CREATE_DATE");
		sql.append(" ,b.CONTENT_CREATION_DATE as AEMO_DISTRIBUTE_DATE");
		sql.append(" ,b.START_DATE as BATCHER_START_DATE");
		sql.append(" ,b.END_DATE as BATCHER_END_DATE");
		sql.append(" ,l.START_DATE as LOADER_START_DATE");
		sql.append(" ,l.END_DATE as LOADER_END_DATE");
		sql.append(" ,b.JOB_SIZE as FILE_SIZE");
		sql.append(" ,l.JOB_SIZE as DATABASE_ROWS");

		sql.append(" from");
		sql.append(" PDR_MONITOR_PERFORMANCE l");
		sql.append(" ,PDR_MONITOR_PERFORMANCE b");

		sql.append(" where");
		sql.append(" l.PDR_MONITOR_ID in (");
		String sep = "";
		for (pdrMonitorSource src : lSources) {
			sql.append(sep);
			sql.append(src.pdr_monitor_id);
			sep = ",";
		}
		sql.append(")");

		// With a configuration, the filter is on interval end in (fromDate, toDate]. Without one,
		// it is on l end in [fromDate, toDate].
		if (hasConfig) {
			sql.append(" and l.INTERVAL_END_DATE > ");
			sql.append(dbHandler.getSqlDate(fromDate));

			sql.append(" and l.INTERVAL_END_DATE <= ");
			sql.append(dbHandler.getSqlDate(toDate));
		} else {
			sql.append(" and l.END_DATE BETWEEN ");
			sql.append(dbHandler.getSqlDate(fromDate));
			sql.append(" and ");
			sql.append(dbHandler.getSqlDate(toDate));
		}

		sql.append(PerformanceHelperDataInterchange.buildSQLPredicate("l.FILE_ID", fileIds));
		sql.append(PerformanceHelperDataInterchange.buildSQLPredicate("l.FILE_NAME", sFileName));
		sql.append(" and l.CONFIDENTIALITY = 'PUBLIC'");

		sql.append(" and b.PDR_MONITOR_ID in (");
		sep = "";
		for (pdrMonitorSource src : bSources) {
			sql.append(sep);
			sql.append(src.pdr_monitor_id);
			sep = ",";
		}
		sql.append(")");

		sql.append(" and b.FILE_NAME = l.FILE_NAME");
		sql.append(
				" and l.START_DATE = (select MIN(START_DATE) from PDR_MONITOR_PERFORMANCE where PDR_MONITOR_PERFORMANCE.PDR_MONITOR_ID=l.PDR_MONITOR_ID and PDR_MONITOR_PERFORMANCE.FILE_NAME=l.FILE_NAME)");
		sql.append(
				" and b.START_DATE = (select MIN(START_DATE) from PDR_MONITOR_PERFORMANCE where PDR_MONITOR_PERFORMANCE.PDR_MONITOR_ID=b.PDR_MONITOR_ID and PDR_MONITOR_PERFORMANCE.FILE_NAME=b.FILE_NAME)");

		// This ordering puts rows for the same interval next to each other, which the filter below
		// relies on because it compares each row only with the one before.
		sql.append(" order by");
		sql.append(" l.INTERVAL_END_DATE, l.END_DATE");

		Util_Logger.debug(logger, sql.toString());

		List<dataInterchangePerformanceRec> data = DbManager.selectObjects(connection, sql.toString(), this);
		List<dataInterchangePerformanceRec> result = new ArrayList<dataInterchangePerformanceRec>();

		if (filterDuplicates) {
			dataInterchangePerformanceRec lastRec = null;

			// Skip records that repeat the previous interval or are the legacy copy of the previous file
			for (dataInterchangePerformanceRec rec : data) {
				if (lastRec == null) {
					result.add(rec);
				} else {
					// When either interval date is missing, files are compared by name: the longer
					// name is checked against the shorter name plus _LEGACY. For example, a
					// previous X_LEGACY followed by X matches, so X is skipped. Names of equal
					// length never match.
					if (lastRec.getIntervalEndDate() == null || rec.getIntervalEndDate() == null) {
						if (lastRec.getFilename() == null || rec.getFilename() == null) {
							result.add(rec);
						} else {
							String s1 = null;
							String s2 = null;

							if (lastRec.getFilename().length() > rec.getFilename().length()) {
								s1 = lastRec.getFilename();
								s2 = rec.getFilename() + "_LEGACY";
							} else {
								s1 = rec.getFilename();
								s2 = lastRec.getFilename() + "_LEGACY";
							}

							if (s1.equalsIgnoreCase(s2) == false) {
								result.add(rec);
							}
						}
					} else if (lastRec.getIntervalEndDate().before(rec.getIntervalEndDate())) {
						result.add(rec);
					}
				}

				// lastRec advances even past skipped rows. For example, with three rows sharing
				// one interval end, the first is kept and the next two are dropped.
				lastRec = rec;
			}
		} else {
			// Without filtering, the query result is returned unchanged.
			result = data;
		}

		return result;
	}
}
