/*
 * Copies a column's value only into rows whose scenario matches the file being loaded, and leaves
 * the value empty for other rows. registerColumns must run first so the SCENARIOID position is
 * known. getTransform then compares "RRPEEP" plus that column's value with the file name. For
 * updates, the bound value is wrapped in the handler's ifNull expression.
 */
package au.com.dranedex.Pdr.Loader.Transforms;

import au.com.dranedex.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Database.DbPreparedStatementParam;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Denormalises scenario information  
 *
 */
public class pdrFieldTxScenario2Denorm extends pdrFieldTxInt
{
	  private static Logger logger = LoggerFactory.getLogger(pdrFieldTxScenario2Denorm.class);

	  // Column indexes
	  private int itsScenarioIdIdx;
	
	public pdrFieldTxScenario2Denorm()
	{
	}
	
	/**
	 * Register required columns - SCENARIOID
	 * @param conn
	 * @param itsFieldMappings
	 * @param itsTableColumns
	 */
	public void registerColumns(Connection conn, List<pdrReportRecordMapping> itsFieldMappings, String[] itsTableColumns)
	{
		// Stays -1 when no table column is named SCENARIOID; getTransform then fails on the index,
		// logs the error and returns empty.
		itsScenarioIdIdx = -1;
		for(int i=0;i<itsTableColumns.length;i++)
		{
			// The match ignores case, and if the name appears more than once the last match wins.
			if(itsTableColumns[i].equalsIgnoreCase("SCENARIOID")) itsScenarioIdIdx = i;
		}
	}
	
	/**
	 * Returns denormalised scenario field
	 */
	public String getTransform(int colIdx, String[] fileColumns, String itsFileName, Connection conn, DbHandler itsDatabase, pdrLoaderTask itsTask) throws ApplicationException
	{
		// Starts empty rather than null, so both a scenario mismatch and an error give an empty
		// string.
		String itsValue = "";
		try
		{
			// The table-column index is applied directly to the file columns. Example: with
			// SCENARIOID 3, file name rrpeep3 matches and the value is kept, while RRPEEP4 gives
			// an empty string.
			if(("RRPEEP" + fileColumns[itsScenarioIdIdx]).equalsIgnoreCase(itsFileName))
			{
			itsValue = fileColumns[colIdx];
			}
		}
		catch(Exception e)
		{
		    Util_Logger.error(logger, "Error processing data transform for "+fileColumns[colIdx]+": "+e.getMessage(), e);
		}
		return itsValue;
	}

	/**
	 * Override to ensure if update is handled for null/empty also.
	 */
	public DbPreparedStatementParam getSqlPreparedStatementUpdateFormat(DbHandler itsDatabase, DbHandlerField itsField)
	{
		DbPreparedStatementParam itsParam = itsDatabase.getSqlPreparedStatementFormat(itsField);
		// Keeps the parameter type and replaces only the SQL with the ifNull expression over the
		// field name.
		return new DbPreparedStatementParam(itsDatabase.ifNull(itsField.getFieldName(), itsParam.getSQL()), itsParam.getParamType());
	}
}
