/*
 * Loads the whole report configuration from the management tables into a fresh pdrConfig and
 * writes report type and report record settings back. loadConfig reads markets and their
 * heartbeats, report types, report records, column mappings, row filters, column transforms and
 * the audit summary on the caller's connection, in the schema set by setDefaultManagementSchema.
 * Mappings attach to records already loaded, so records must be read before them. Each save goes
 * through save, which takes its own pooled connection and tries an update by key, then an update
 * of a placeholder row, then an insert, with one commit or rollback.
 */
package au.com.dranedex.Pdr.Loader.Config;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the report configuration from the PDR_* management tables and saves report types and
 * report records back to them.
 */
public class pdrConfigProviderDB implements pdrConfigProviderInt
{
	private static Logger logger = LoggerFactory.getLogger(pdrConfigProviderDB.class);

	private String itsManagementSchema;

	public String getId()
	{
		return pdrConfigManager.PROVIDER_DATABASE;
	}

	public String getSourceDescription()
	{
		return "Database tables"+(Util.isBlank(itsManagementSchema) ? "" : " in schema "+itsManagementSchema);
	}

	public void setDefaultManagementSchema(String managementSchema, String providerFile)
	{
		// The schema is handed to getTableReference for every table; when blank,
		// getSourceDescription leaves it out.
		itsManagementSchema = managementSchema;
	}

	/**
	 * A failure is logged and gives null, so the caller keeps the configuration it has. A row
	 * filter or transform whose class cannot be found is left out with a warning.
	 */
	public pdrConfig loadConfig(Connection connection, DbHandler dbHandler)
	{
		final pdrConfig config = new pdrConfig();
		try
		{
			// true, because a fresh config holds no markets yet.
			loadMarkets(connection, dbHandler, itsManagementSchema, config, true);

			readTable(connection, dbHandler, "PDR_REPORT_TYPE_CONFIG", rs -> {
				pdrReportTypeConfig type = new pdrReportTypeConfig();
				type.loadProperties(rs);
				// Keyed by the upper-cased report type, so types differing only in case collapse
				// into one entry.
				config.getReportTypeConfig().put(type.getReportType().toUpperCase(), type);
			});

			readTable(connection, dbHandler, "PDR_REPORT_RECORDS", rs -> {
				pdrReportRecord record = new pdrReportRecord();
				record.loadProperties(rs);
				addReportRecord(config, record);
			});

			readTable(connection, dbHandler, "PDR_REPORT_RECORD_MAPPING", rs -> {
				pdrReportRecordMapping mapping = new pdrReportRecordMapping();
				mapping.loadProperties(rs);
				// The mapping's own REPORT_NAME, REPORT_SUB_TYPE and VERSION build the same key as
				// the records, so a mapping with no matching record is dropped without notice.
				Map<String, pdrReportRecord> records = config.getReportRecordConfig().get(
						getReportRecordKey(rs.getString("REPORT_NAME"), rs.getString("REPORT_SUB_TYPE"), rs.getInt("VERSION")));
				String table = rs.getString("DESTINATION_TABLE");
				// A mapping with no destination table applies to every table the record loads
				if (records!=null)
					for (pdrReportRecord record : records.values())
						if (Util.isBlank(table) || table.equalsIgnoreCase(record.getDestinationTable()))
							record.addColumn(mapping);
			});

			readTable(connection, dbHandler, "PDR_REPORT_ROW_FILTERS", rs -> {
				pdrReportRowFilter filter = new pdrReportRowFilter();
				try
				{
					filter.loadProperties(rs);
					config.getRowFilter().put(filter.getType(), filter);
				}
				catch (ClassNotFoundException e)
				{
					// Only a missing class is tolerated; any other error reaches the outer catch
					// and the whole load gives null.
					Util_Logger.warning(logger, "Ignoring row filter "+rs.getString("ROW_FILTER_TYPE")+", class not found: "+e.getMessage());
				}
			});

			readTable(connection, dbHandler, "PDR_REPORT_TRANSFORMS", rs -> {
				pdrReportColumnTransform transform = new pdrReportColumnTransform();
				try
				{
					transform.loadProperties(rs);
					config.getColumnTransforms().put(transform.getType(), transform);
				}
				catch (ClassNotFoundException e)
				{
					Util_Logger.warning(logger, "Ignoring column transform "+rs.getString("TRANSFORM_TYPE")+", class not found: "+e.getMessage());
				}
			});

			loadAuditSummary(connection, dbHandler, itsManagementSchema, config);
		}
		catch (Exception e)
		{
			// Any failure, including one in a single table, discards everything read so far.
			Util_Logger.warning(logger, "Error loading configuration from database: "+e.getMessage(), e);
			return null;
		}
		return config;
	}

	/**
	 * Key of the outer report record map, "name:subtype:version" with a blank subtype as "NULL".
	 */
	static String getReportRecordKey(String reportName, String reportSubType, int version)
	{
		// For report X with sub type Y and version 3 the key is "X:Y:3"; a blank sub type is
		// replaced by NULL_REPORT_SUB_TYPE, so blank and null sub types share one key.
		return reportName+":"+Util.isBlank(reportSubType, pdrReportRecord.NULL_REPORT_SUB_TYPE)+":"+version;
	}

	/**
	 * Adds a record under its key, the inner map keyed by the upper-case destination table.
	 */
	static void addReportRecord(pdrConfig config, pdrReportRecord record)
	{
		String key = getReportRecordKey(record.getReportName(), record.getReportSubType(), record.getVersion());
		Map<String, pdrReportRecord> records = config.getReportRecordConfig().get(key);
		if (records==null)
		{
			records = new HashMap<String, pdrReportRecord>();
			config.getReportRecordConfig().put(key, records);
		}
		// A second record with the same key and the same destination table, in any case, replaces
		// the first.
		records.put(Util.noNull(record.getDestinationTable()).toUpperCase(), record);
	}

	/**
	 * Reads the markets of PDR_MARKET_CONFIG when asked, then sets each market's heartbeat to
	 * the last time a file of one of its report types was received.
	 */
	static void loadMarkets(Connection connection, DbHandler dbHandler, String schema, pdrConfig config, boolean readMarkets) throws Exception
	{
		// With readMarkets false the markets already in config are kept and only their heartbeats
		// are refreshed; the select yields a null HEARTBEAT_DATETIME so loadProperties finds that
		// column.
		if (readMarkets)
		{
			try (PreparedStatement stmt = connection.prepareStatement("select MARKET, DATA_FEED_TIMEOUT, null HEARTBEAT_DATETIME from "+
					dbHandler.getTableReference(schema, "PDR_MARKET_CONFIG"));
				 ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
				{
					pdrMarketConfig market = new pdrMarketConfig();
					market.loadProperties(rs);
					config.getMarketConfig().put(market.getMarket(), market);
				}
			}
		}
		// The latest receive time of successfully processed files per market, joining audits to
		// report types; markets absent from config are skipped, and a market with no successful
		// file keeps its heartbeat.
		try (PreparedStatement stmt = connection.prepareStatement("select t.MARKET, max(a.FILE_RECEIVE_TIME) from "+
				dbHandler.getTableReference(schema, "PDR_REPORT_AUDIT")+" a, "+dbHandler.getTableReference(schema, "PDR_REPORT_TYPE_CONFIG")+
				" t where a.REPORT_TYPE = t.REPORT_TYPE and a.FILE_PROCESS_STATUS = ? group by t.MARKET"))
		{
			stmt.setString(1, "SUCCESS");
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
				{
					pdrMarketConfig market = config.getMarketConfig().get(rs.getString(1));
					if (market!=null)
						market.setHeartbeatDateTime(rs.getTimestamp(2));
				}
			}
		}
	}

	static void loadAuditSummary(Connection connection, DbHandler dbHandler, String schema, pdrConfig config) throws Exception
	{
		try (PreparedStatement stmt = connection.prepareStatement("select * from "+dbHandler.getTableReference(schema, "PDR_REPORT_AUDIT_SUMMARY"));
			 ResultSet rs = stmt.executeQuery())
		{
			while (rs.next())
			{
				pdrReportAuditSummary summary = new pdrReportAuditSummary();
				summary.loadProperties(rs);
				config.getReportAuditSummary().put(summary.getId(), summary);
			}
		}
	}

	/**
	 * Unlike Consumer, this lets the row lambdas in loadConfig throw checked exceptions such as
	 * SQLException.
	 */
	private interface rowReader
	{
		void read(ResultSet rs) throws Exception;
	}

	/**
	 * Hands each row of a management table to the reader.
	 */
	private void readTable(Connection connection, DbHandler dbHandler, String table, rowReader reader) throws Exception
	{
		// Each row is passed to the reader before the next is fetched, and both statement and
		// result set close even when the reader throws.
		try (PreparedStatement stmt = connection.prepareStatement("select * from "+dbHandler.getTableReference(itsManagementSchema, table));
			 ResultSet rs = stmt.executeQuery())
		{
			while (rs.next())
				reader.read(rs);
		}
	}

	public void saveReportTypeConfig(pdrReportTypeConfig config) throws ApplicationException
	{
		// Values follow the column list and end with the key, REPORT_TYPE; booleans are stored as
		// integers through Util.booleanToInt.
		Object[] values = { config.getTransactionTypeOverride(), Util.booleanToInt(config.getIsActive()),
				Util.booleanToInt(config.getSequentialProcess()), config.getProcessPriority(), config.getArchivePriority(),
				Util.booleanToInt(config.getIsPaused()), config.getMarket(), config.getReportType() };
		// No placeholder, so a report type with no row is inserted.
		save("PDR_REPORT_TYPE_CONFIG", "TRANSACTION_TYPE_OVERRIDE,IS_ACTIVE,SEQUENTIAL_PROCESS,PROCESS_PRIORITY,ARCHIVE_PRIORITY,IS_PAUSED,MARKET",
				"REPORT_TYPE", values, null);
	}

	/**
	 * Updates the record's row; a record that now loads a real table takes over the row of its
	 * <NEW> placeholder; otherwise a row is inserted.
	 */
	public void saveReportRecord(String reportType, pdrReportRecord config) throws ApplicationException
	{
		// Only the first two filter classes are stored; an empty list stores null in both columns.
		java.util.List<String> filters = config.getRowFilterClass();
		// DESTINATION_TABLE appears twice, once as a value column and once as the last key, so the
		// placeholder step in save can swap the key while setting the real name.
		Object[] values = { config.getDestinationSchema(), config.getDestinationTable(), config.getTransactionType(),
				Util.booleanToInt(config.getIsActive()), filters.size()>0 ? filters.get(0) : null, filters.size()>1 ? filters.get(1) : null,
				config.getRowFilterParameter1(), config.getRowFilterParameter2(), Util.booleanToInt(config.getIsNew()),
				config.getReportName(), Util.isBlank(config.getReportSubType(), pdrReportRecord.NULL_REPORT_SUB_TYPE), config.getVersion(),
				config.getDestinationTable() };
		save("PDR_REPORT_RECORDS", "DESTINATION_SCHEMA,DESTINATION_TABLE,TRANSACTION_TYPE,IS_ACTIVE,ROW_FILTER_TYPE,ROW_FILTER_TYPE_2,"+
				"ROW_FILTER_PARAM1,ROW_FILTER_PARAM2,IS_NEW", "REPORT_NAME,REPORT_SUB_TYPE,VERSION,DESTINATION_TABLE", values, pdrReportRecord.NEW_TABLE);
	}

	/**
	 * Update by key, else (when placeholder is given) update the row whose last key column holds
	 * the placeholder, else insert; on its own connection, committed.
	 *
	 * @param values the columns' values followed by the key values
	 */
	private void save(String table, String columns, String keys, Object[] values, String placeholder) throws ApplicationException
	{
		Connection connection = null;
		String[] columnList = columns.split(",");
		String[] keyList = keys.split(",");
		try
		{
			connection = DbManager.getDbConnection();
			String tableRef = DbManager.getDbHandler().getTableReference(itsManagementSchema, table);
			// Columns "A,B" and keys "K,L" give "update T set A = ?,B = ? where K = ? and L = ?",
			// so values must list the columns first, then the keys.
			String sql = "update "+tableRef+" set "+String.join(" = ?,", columnList)+" = ? where "+String.join(" = ? and ", keyList)+" = ?";
			int rows = execute(connection, sql, values);
			// Tried only when a placeholder is given and the last key is not already it; the copy
			// keys on the placeholder while setting the real table, so the placeholder row becomes
			// the record's row. The cast requires the last value to be a String.
			if (rows==0 && placeholder!=null && !placeholder.equalsIgnoreCase((String) values[values.length-1]))
			{
				Object[] placeholderValues = values.clone();
				placeholderValues[values.length-1] = placeholder;
				rows = execute(connection, sql, placeholderValues);
			}
			if (rows==0)
			{
				// The insert takes the key columns that are not also value columns
				java.util.List<String> insertColumns = new java.util.ArrayList<String>(java.util.Arrays.asList(columnList));
				java.util.List<Object> insertValues = new java.util.ArrayList<Object>(java.util.Arrays.asList(values).subList(0, columnList.length));
				// For a report record the 9 value columns plus REPORT_NAME, REPORT_SUB_TYPE and
				// VERSION give 12 insert columns, since DESTINATION_TABLE is already among the
				// values; for a report type 7 plus REPORT_TYPE give 8.
				for (int i=0; i<keyList.length; i++)
				{
					if (!insertColumns.contains(keyList[i]))
					{
						insertColumns.add(keyList[i]);
						insertValues.add(values[columnList.length+i]);
					}
				}
				// "?,".repeat(n-1)+"?" yields n markers, e.g. 8 columns give "?,?,?,?,?,?,?,?".
				execute(connection, "insert into "+tableRef+" ("+String.join(",", insertColumns)+") values ("+
						"?,".repeat(insertColumns.size()-1)+"?)", insertValues.toArray());
			}
			// One commit covers the updates and the insert together.
			connection.commit();
		}
		catch (Exception e)
		{
			// On failure the work is rolled back and the error logged but not rethrown, so the
			// caller gets no exception.
			try
			{
				if (connection!=null)
					connection.rollback();
			}
			catch (Exception e2)
			{
			}
			Util_Logger.error(logger, "Error saving configuration to "+table+": "+e.getMessage(), e);
		}
		finally
		{
			// The connection is handed back even when saving fails.
			DbManager.freeDbConnection(connection);
		}
	}

	private int execute(Connection connection, String sql, Object[] values) throws Exception
	{
		try (PreparedStatement stmt = connection.prepareStatement(sql))
		{
			for (int i=0; i<values.length; i++)
			{
				// A null is bound as a typed VARCHAR null, e.g. a missing second row filter class.
				if (values[i]==null)
					stmt.setNull(i+1, Types.VARCHAR);
				else
					stmt.setObject(i+1, values[i]);
			}
			// The affected row count is what save uses to pick its next step.
			return stmt.executeUpdate();
		}
	}
}
