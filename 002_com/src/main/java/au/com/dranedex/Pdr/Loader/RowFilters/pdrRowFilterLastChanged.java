package au.com.dranedex.Pdr.Loader.RowFilters;

import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves row selection into SQL: only staged rows whose timestamp column is before a bound value
 * are read.
 */
public class pdrRowFilterLastChanged extends pdrRowFilterInt {

	private static Logger logger = LoggerFactory.getLogger(pdrRowFilterLastChanged.class);
	
	//Row filter is driven by the name of the lastchanged column
	private String getTimestampColumn()
	{
		String retval = getParam1();
		if (Util.isBlank(retval))
			retval = "LASTCHANGED";
		return retval;
	}
	
	public void registerColumns(Connection theConn, String[] theDbColumns, String[] theCsvColumns) throws Exception {
		
		//Register criteria for last changed column.
		
		registerRowSqlCriteriaIndexes(theConn, theCsvColumns, new String[] { new String( getTimestampColumn())});
	}
	
	public boolean getRowValid(String[] theDataRow, Connection theConn, DbHandler theDbHandler, pdrLoaderTask theDataTask) throws ApplicationException
	{

		//All rows are valid because of the criteria that is added by this filter
		return true; 
	}
	
	//get any filter criteria in sql format so that it can be added to a select from the table staging table
	//if null, then no filter criteria is generated (all rows are selected.)	
	public String getRowSqlCriteria()
	{
		// The caller must bind the placeholder value, with indexes from getRowSqlCriteriaColumns.
		return getTimestampColumn() + " < ?";
	}
		
}
