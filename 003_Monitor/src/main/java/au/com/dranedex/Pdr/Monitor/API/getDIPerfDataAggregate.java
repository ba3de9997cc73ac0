/*
 * Builds one SQL query that pairs each l row of PDR_MONITOR_PERFORMANCE with the b row for the
 * same file name. It groups the pairs into rounded time buckets and averages the seconds spent in
 * each stage. loadData picks the bucket column, the date filter and the start point according to
 * whether an SLA configuration exists for a single requested file id. It keeps that configuration
 * in conf, which loadFromRset then reads while turning each result row into a
 * dataInterchangePerformanceRec.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class getDIPerfDataAggregate implements DbTableReader, dataInterchangePerfData {
	private static Logger logger = LoggerFactory.getLogger(getDIPerfDataAggregate.class);
	/**
	 * SLA settings for the single requested file id. The field is assigned only when loadData
	 * receives exactly one id, so otherwise it keeps whatever an earlier call set.
	 */
	private pdrMonitorDataInterchangePerfSLA conf;

	/**
	 * Reads the column first and then checks wasNull, returning null for SQL NULL. Otherwise it
	 * copies the timestamp's milliseconds into a plain Date.
	 */
	private Date readDate(ResultSet rs, String colName) throws SQLException {
		Timestamp ts = rs.getTimestamp(colName);

		if (rs.wasNull())
			return null;

		return new Date(ts.getTime());
	}

	@Override
	public dataInterchangePerformanceRec loadFromRset(ResultSet rs) throws SQLException {
		dataInterchangePerformanceRec result = new dataInterchangePerformanceRec();

		result.setIntervalEndDate(this.readDate(rs, "INTERVAL_END_DATE"));
		result.setFileId(rs.getString("FILE_ID"));
		result.setNoRecords(rs.getInt("NO_RECORDS"));

		// The query takes MAX of file name and extension across each bucket, and those values
		// describe a real file only when the bucket holds one row.
		if (result.getNoRecords() == 1) {
			result.setFilename(rs.getString("FILE_NAME"));
			result.setFileExtension(rs.getString("FILE_EXTENSION"));
		}

		// getDouble returns 0 for NULL, so every stage holds a number and the sum below never
		// unboxes a null.
		result.setAemoCreateSeconds(rs.getDouble("AEMO_CREATE_SECONDS"));
		result.setAemoDistributeSeconds(rs.getDouble("AEMO_DISTRIBUTE_SECONDS"));
		result.setBatcherStartSeconds(rs.getDouble("BATCHER_START_SECONDS"));
		result.setBatcherEndSeconds(rs.getDouble("BATCHER_END_SECONDS"));
		result.setLoaderStartSeconds(rs.getDouble("LOADER_START_SECONDS"));
		result.setLoaderEndSeconds(rs.getDouble("LOADER_END_SECONDS"));

		// The end-to-end time is the sum of the six averaged stages. For example, 60+5+2+30+1+20
		// gives 118 seconds.
		result.setEnd2EndSeconds(result.getAemoCreateSeconds() + result.getAemoDistributeSeconds()
				+ result.getBatcherStartSeconds() + result.getBatcherEndSeconds() + result.getLoaderStartSeconds()
				+ result.getLoaderEndSeconds());

		if (this.conf != null)
			result.setEnd2EndSLA((double) this.conf.EndToEndSLA);

		return result;
	}

	public List<dataInterchangePerformanceRec> loadData(Connection connection, List<pdrMonitorSource> bSources,
			List<pdrMonitorSource> lSources, Date fromDate, Date toDate, int roundUpSecs, List<String> fileIds)
			throws Exception {
		DbHandler dbHandler = DbManager.getDbHandler();
		pdrMonitorConfigManager.getInstance();
		String roundUpField;

		// A single id also matches its legacy variant, which is added to the caller's list in
		// place, and that id's SLA configuration is looked up.
		if (fileIds.size() == 1) {
			String fileId = fileIds.get(0);

			fileIds.add(fileId + "_LEGACY");

			this.conf = PerformanceHelperDataInterchange.getPerformanceConf(fileId);
		}

		// With a configuration, buckets are rounded-up interval end dates. Without one, the line
		// below replaces them with rounded-up l end dates.
		roundUpField = dbHandler.getSqlDateRoundUp("l.INTERVAL_END_DATE", roundUpSecs);

		if (this.conf == null) {
			roundUpField = dbHandler.getSqlDateRoundUp("l.END_DATE", roundUpSecs);
		}

		StringBuilder sql = new StringBuilder();

		sql.append(" select ");
		sql.append(roundUpField);
		sql.append(" as INTERVAL_END_DATE ");
		sql.append(" ,MAX(l.FILE_ID) as FILE_ID");
		sql.append(" ,COUNT(1) as NO_RECORDS");
		sql.append(" ,MAX(l.FILE_NAME) as FILE_NAME");
		sql.append(" ,MAX(l.FILE_EXTENSION) as FILE_EXTENSION");

		// Without a configuration, the first stage runs from creation date to creation date and so
		// averages 0. With one, it starts at interval end minus the business cycle, so an interval
		// ending 10:30 with a 30-minute cycle starts at 10:00.
		String adjustedStartDate = "l.CONTENT_CREATION_DATE";

		if (this.conf != null) {
			adjustedStartDate = dbHandler.getSqlDateAdd("l.INTERVAL_END_DATE",
					Integer.toString(-this.conf.BusinessCycleMins), Calendar.MINUTE);
		}

		sql.append(",AVG(");
		sql.append(dbHandler.getSqlDateDiffInSecs(adjustedStartDate, "l.CONTENT_CREATION_DATE"));
		sql.append(") as AEMO_CREATE_SECONDS");

		sql.append(",AVG(");
		sql.append(dbHandler.getSqlDateDiffInSecs("l.CONTENT_CREATION_DATE", "b.CONTENT_CREATION_DATE"));
		sql.append(") as AEMO_DISTRIBUTE_SECONDS");

		sql.append(",AVG(");
		sql.append(dbHandler.getSqlDateDiffInSecs("b.CONTENT_CREATION_DATE", "b.START_DATE"));
		sql.append(") as BATCHER_START_SECONDS");

		sql.append(",AVG(");
		sql.append(dbHandler.getSqlDateDiffInSecs("b.START_DATE", "b.END_DATE"));
		sql.append(") as BATCHER_END_SECONDS");

		sql.append(",AVG(");
		sql.append(dbHandler.getSqlDateDiffInSecs("b.END_DATE", "l.START_DATE"));
		sql.append(") as LOADER_START_SECONDS");

		sql.append(",AVG(");
		sql.append(dbHandler.getSqlDateDiffInSecs("l.START_DATE", "l.END_DATE"));
		sql.append(") as LOADER_END_SECONDS");

		sql.append(" from");
		sql.append(" PDR_MONITOR_PERFORMANCE l");
		sql.append(" ,PDR_MONITOR_PERFORMANCE b");

		sql.append(" where");
		sql.append(" l.PDR_MONITOR_ID in (");
		String sep = "";
		// Monitor ids go straight into the IN list as comma-separated values, with no separator
		// before the first.
		for (pdrMonitorSource src : lSources) {
			sql.append(sep);
			sql.append(src.pdr_monitor_id);
			sep = ",";
		}
		sql.append(")");

		// With a configuration, the interval end must fall in (fromDate, toDate]. Without one, l
		// end must fall within [fromDate, toDate], and l start may begin up to one day before
		// fromDate.
		if (this.conf != null) {
			sql.append(" and l.INTERVAL_END_DATE > ");
			sql.append(dbHandler.getSqlDate(fromDate));

			sql.append(" and l.INTERVAL_END_DATE <= ");
			sql.append(dbHandler.getSqlDate(toDate));
		} else {
			sql.append(" and l.START_DATE between ");
			sql.append(dbHandler.getSqlDate(Util.dateOffset(fromDate, -1, Calendar.DATE)));
			sql.append(" and ");
			sql.append(dbHandler.getSqlDate(toDate));
			sql.append(" and l.END_DATE BETWEEN ");
			sql.append(dbHandler.getSqlDate(fromDate));
			sql.append(" and ");
			sql.append(dbHandler.getSqlDate(toDate));
		}

		sql.append(PerformanceHelperDataInterchange.buildSQLPredicate("l.FILE_ID", fileIds));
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

		// Both subqueries keep only the earliest run per monitor id and file name, so repeated
		// runs of a file count once.
		sql.append(
				" and l.START_DATE = (select MIN(START_DATE) from PDR_MONITOR_PERFORMANCE where PDR_MONITOR_PERFORMANCE.PDR_MONITOR_ID=l.PDR_MONITOR_ID and PDR_MONITOR_PERFORMANCE.FILE_NAME=l.FILE_NAME)");
		sql.append(
				" and b.START_DATE = (select MIN(START_DATE) from PDR_MONITOR_PERFORMANCE where PDR_MONITOR_PERFORMANCE.PDR_MONITOR_ID=b.PDR_MONITOR_ID and PDR_MONITOR_PERFORMANCE.FILE_NAME=b.FILE_NAME)");

		// Grouping and ordering use the same rounded expression that is selected as
		// INTERVAL_END_DATE.
		sql.append(" group by ");
		sql.append(roundUpField);
		sql.append(" order by ");
		sql.append(roundUpField);

		Util_Logger.debug(logger, sql.toString());

		// This instance is passed as the row reader, so each row is built by loadFromRset using
		// the conf set above.
		return DbManager.selectObjects(connection, sql.toString(), this);
	}
}
