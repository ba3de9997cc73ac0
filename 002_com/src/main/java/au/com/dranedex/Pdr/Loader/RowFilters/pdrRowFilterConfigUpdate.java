package au.com.dranedex.Pdr.Loader.RowFilters;

import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecord;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Row filter for report configuration rows; it never rejects a row but clears <NEW> placeholders
 * and carries IS_ACTIVE over so a reload does not reset it.
 */
public class pdrRowFilterConfigUpdate extends pdrRowFilterInt {

	private static Logger logger = LoggerFactory.getLogger(pdrRowFilterConfigUpdate.class);

	private int itsReportNameIndex;
	private int itsReportSubTypeIndex;
	private int itsVersionIndex;
	private int itsDestTableIndex;
	private int itsIsActiveIndex;

	public void registerColumns(Connection theConn, String[] theDbColumns, String[] theCsvColumns) {
		
		// Each index is -1 when the column is absent, which getRowValid checks before using it.
		itsReportNameIndex = findColumn("REPORT_NAME",theDbColumns);
		itsReportSubTypeIndex = findColumn("REPORT_SUB_TYPE",theDbColumns);
		itsVersionIndex = findColumn("VERSION",theDbColumns);
		itsDestTableIndex = findColumn("DESTINATION_TABLE",theDbColumns);
		itsIsActiveIndex = findColumn("IS_ACTIVE",theDbColumns);
		return;
	}

	//Doubles single quotes so that a value can be embedded in a SQL string literal
	private static String sqlQuote(String theValue)
	{
		return theValue == null ? null : theValue.replace("'", "''");
	}
	
	public boolean getRowValid(String[] theDataRow, Connection theConn, DbHandler theDbHandler, pdrLoaderTask theDataTask) throws ApplicationException
	{
	
		//Preserves the existing IS_ACTIVE value of the report record, or rolls forward
		//the value of the previous version of the report.
		
		if (itsReportNameIndex < 0 || itsReportSubTypeIndex < 0 || itsVersionIndex < 0 || itsDestTableIndex < 0)
			return true;
		
		Statement stmt = null;
		
		try
		{
			String recReportName = theDataRow[itsReportNameIndex];
			// A blank sub type becomes the text NULL, so the deletes and lookups match on that
			// literal value.
			String recReportSubType = Util.isBlank(theDataRow[itsReportSubTypeIndex],"NULL");
			// A non-numeric VERSION throws here, which the catch below logs and the row is still
			// accepted.
			int recVersion  = Integer.parseInt(theDataRow[itsVersionIndex]);
			String recDestTable = theDataRow[itsDestTableIndex];
			
			//Clean out any <NEW> records identified by the key.
			
			pdrConfigManager theConfig = pdrConfigManager.getInstance();
			
			DbHandler theHandler = DbManager.getDbHandler();
			stmt = theConn.createStatement();
			// Both deletes run before the IS_ACTIVE lookup, so placeholder rows for this key are
			// gone first.
			stmt.executeUpdate("delete from " + theHandler.getTableReference(theConfig.getDefaultManagementSchema(),"PDR_REPORT_AUDIT_SUMMARY") +
							" where REPORT_NAME = '" + sqlQuote(recReportName) + "' and REPORT_SUB_TYPE = '" + sqlQuote(recReportSubType) +
							"' and VERSION = " + recVersion + " and DESTINATION_TABLE = '<NEW>'");
			stmt.executeUpdate("delete from " + theHandler.getTableReference(theConfig.getDefaultManagementSchema(),"PDR_REPORT_RECORDS") +
					" where REPORT_NAME = '" + sqlQuote(recReportName) + "' and REPORT_SUB_TYPE = '" + sqlQuote(recReportSubType) +
					"' and VERSION = " + recVersion + " and DESTINATION_TABLE = '<NEW>'");
			
			if (itsIsActiveIndex >= 0)
			{
			
				pdrReportRecord theActiveRecord = null; 
				Map theReportGroup = theConfig.getReportRecord(recReportSubType, recReportName,recReportSubType,recVersion,"",false);
				if (theReportGroup != null)
					theActiveRecord= (pdrReportRecord)theReportGroup.get(recDestTable);
				
				// With no record for this version, fall back to version - 1; if neither exists the
				// incoming IS_ACTIVE is left as supplied.
				if (theActiveRecord == null)
				{
					theReportGroup = theConfig.getReportRecord(recReportSubType, recReportName,recReportSubType,recVersion-1,"",false);
					if (theReportGroup != null)
					{
						//Take over the active setting of the previous version of the report
						pdrReportRecord theRecord = (pdrReportRecord)theReportGroup.get(recDestTable);
						if (theRecord != null)
						{
							theDataRow[itsIsActiveIndex] = "" + Util.booleanToInt(theRecord.getIsActive());
							Util_Logger.debug(logger,"Rolling forward previous IS_ACTIVE status of " + theRecord.getIsActive() + " for report_name = " + recReportName + ", report_sub_type = " + recReportSubType + ", report_version = " + recVersion);
						}
					}
				}
				else
				{
					//Keep the active setting of the existing record
					theDataRow[itsIsActiveIndex] = "" + Util.booleanToInt(theActiveRecord.getIsActive());
					Util_Logger.debug(logger,"Preserving IS_ACTIVE status of " + theActiveRecord.getIsActive() + " for report_name = " + recReportName + ", report_sub_type = " + recReportSubType + ", report_version = " + recVersion);
				}
			}
			
			// Only reached on success; the catch closes the statement on failure.
			stmt.close();
		}
		catch (Exception ex)
		{
			// Errors are logged, not rethrown, so a failed cleanup never stops the row from
			// loading.
			if (stmt != null)
				try  {stmt.close();} catch (Exception ex2) {};
			Util_Logger.error(logger,"Detected error in row filter " + this.getClass().getName() + ": " + ex.getMessage(),ex);
		}

		return true;
	}
	
	//get any filter criteria in sql format so that it can be added to a select from the table staging table
	//if null, then no filter criteria is generated (all rows are selected.)	
	public String getRowSqlCriteria()
	{
		return null;
	}
		
	/**
	 * Cached configuration and table metadata may be stale after report records change, so both
	 * caches are dropped.
	 */
	public void completedDataBlock(Connection theConn) throws ApplicationException
	{
		//We should invalidate our PDR configuration cache
		pdrConfigManager theMgr = pdrConfigManager.getInstance();
		theMgr.setCacheExpired(true);
		DbHandlerMetadataManager.getInstance().clearCache();
	}

}
