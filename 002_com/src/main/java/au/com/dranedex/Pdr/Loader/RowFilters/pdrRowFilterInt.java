package au.com.dranedex.Pdr.Loader.RowFilters;

import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;

import java.sql.Connection;

//Defines methods used by a row filter
public abstract class pdrRowFilterInt {
	
	private int[] itsColumnIndex;
	private String itsParam1;
	private String itsParam2;
	
	public String getParam1() { return itsParam1;}
	public void setParam1(String theInput) { this.itsParam1 = theInput;}
	
	public String getParam2() { return itsParam2;}
	public void setParam2(String theInput) { this.itsParam2 = theInput;}


	//registerColumns should identify the indexes of any columns of interest
	//that will be used in the implementation of the methods of the row filter.
	//theDbColumns is the column list of the target database,
	//theCsvColumns is the configured column list of the table.
	public abstract void registerColumns(Connection theConn, String[] theDbColumns, String[] theCsvColumns) throws Exception ;
	
	//Allows any column name to be found, for use in registerColumns
	public int findColumn(String theColumn, String[] theColumns)
	{
		// Matching ignores case; when names repeat the last index wins, and -1 means not found.
		int retval = -1;
		if (theColumns != null)
			for (int aCol=0; aCol < theColumns.length; aCol++)
				if (theColumns[aCol].equalsIgnoreCase(theColumn))
					retval = aCol;
		return retval;
	}
	
	//Registers the indexes of the criteria columns, throwing an exception if a column is not present
	protected void registerRowSqlCriteriaIndexes(Connection theConn, String[] theDbColumns, String[] theColumns) throws Exception
	{
		itsColumnIndex = new int[theColumns.length];
		for (int aCol=0; aCol < theColumns.length; aCol++)
		{
			itsColumnIndex[aCol] = findColumn(theColumns[aCol],theDbColumns);
			if (itsColumnIndex[aCol] < 0)
			{
				throw new Exception("Error registering criteria column " + theColumns[aCol] + " in row filter, not found in database and CSV file");
			}
		}
	}
	
	//called for each row identified
	//return false if row is to be ignored, indicating that the row filter wants to the
	//specified data row ignored	
	public abstract boolean getRowValid(String[] dataRow, Connection theConn, DbHandler theDbHandler, pdrLoaderTask theDataTask) throws ApplicationException;
	
	//get any filter criteria in sql format so that it can be added to a select from the table staging table
	//if null, then no filter criteria is generated (all rows are selected.)	
	public abstract String getRowSqlCriteria();
	
	//Returns the indexes of the columns that are used for the criteria.
	public int[] getRowSqlCriteriaColumns() { return itsColumnIndex;}

	//completeDataBlock - do something when all rows of the data block have been processed
	public void completedDataBlock(Connection theConn) throws ApplicationException { }
}
