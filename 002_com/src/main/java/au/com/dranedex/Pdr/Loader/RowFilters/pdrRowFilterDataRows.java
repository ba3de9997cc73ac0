/*
 * Loads the criteria of the filter group named by param 1 from PDR_DATA_FILTER_CONFIG and ties
 * each one to a column index in registerColumns. getRowValid then accepts a row as soon as any one
 * criterion matches, so the group acts as an OR of its entries. If the group name is blank, the
 * group is not found or none of its columns exist, the list stays empty and every row passes.
 * registerColumns must run before getRowValid because it fills the list that getRowValid reads. No
 * SQL criteria are produced, so all filtering happens row by row.
 */
package au.com.dranedex.Pdr.Loader.RowFilters;

import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Filters data rows against one of the designated filter criteria groups
//This row filter allows a value from more than one column to be referenced
public class pdrRowFilterDataRows extends pdrRowFilterInt {

	private static Logger logger = LoggerFactory.getLogger(pdrRowFilterDataRows.class);

	private String itsFilterGroupName;
	private List<pdrRowFilterDataRowElement> itsFilterList = new ArrayList();
	
	public void registerColumns(Connection theConn, String[] theDbColumns, String[] theCsvColumns) throws Exception {
		
		itsFilterGroupName = Util.noNull(getParam1());
		
		if (false == Util.isBlank(itsFilterGroupName))
		{
			List<pdrRowFilterDataRowElement> theFilterSpec = new ArrayList();
			
			try
			{
				// Single quotes in the group name are doubled so the name stays inside the SQL
				// string literal.
				String theSelect = "Select * from PDR_DATA_FILTER_CONFIG" +
						" where FILTER_GROUP_NAME = '" + itsFilterGroupName.replace("'", "''") + "'";
				theFilterSpec = DbManager.selectObjects(theConn, pdrRowFilterDataRowElement.class,
						pdrConfigManager.getInstance().getDefaultManagementSchema(),
						"PDR_DATA_FILTER_CONFIG",theSelect);
				
			}
			catch (Exception ex)
			{
				Util_Logger.warning(logger,"Detected error in row filter " + this.getClass().getName() + ": " + ex.getMessage(),ex);
			}
			
			// If the select throws, theFilterSpec is still the empty list made above, so a failed
			// query ends up here as well.
			if (theFilterSpec.size() == 0)
				Util_Logger.warning(logger,"Unable to find FILTER_GROUP_NAME of [" + itsFilterGroupName + "] in  PDR_DATA_FILTER_CONFIG, ignoring data row filter");
			else
			{
				//Build up our filters
				Iterator<pdrRowFilterDataRowElement> i = theFilterSpec.iterator();
				while (i.hasNext())
				{
					pdrRowFilterDataRowElement aFilterRow = i.next();
					// Each criterion starts unresolved, so one with no matching column is left out
					// of itsFilterList and gets the warning below.
					aFilterRow.ColumnIdx = -1;
					for (int aCol=0; aCol < theDbColumns.length; aCol++)
						if (theDbColumns[aCol].equalsIgnoreCase(aFilterRow.ColumnName))
						{
							aFilterRow.ColumnIdx = aCol;
							itsFilterList.add(aFilterRow);
						}
					if (aFilterRow.ColumnIdx < 0)
						Util_Logger.warning(logger,"Detected error in data row filter group " + itsFilterGroupName + ": Column " + aFilterRow.ColumnName + " not found in source data, ignoring this filter");
				}
			}
		}
		else
			Util_Logger.warning(logger,"Detected missing ROW_FILTER_PARAM1 specification for DATA_FILTER row filter, ignoring data row filter");

	}
	
	private boolean isDouble(String theAmt)
	{
		boolean retval = true;
		try
		{
			Double.parseDouble(theAmt);
		}
		catch (NumberFormatException ex)
		{
			retval = false;
		}
		return retval;
	}
	
	public boolean getRowValid(String[] theDataRow, Connection theConn, DbHandler theDbHandler, pdrLoaderTask theDataTask) throws ApplicationException
	{
		boolean retval = true;
		// With no usable criteria, every row is accepted.
		if (itsFilterList.size() > 0)
		{
			//The filter is initially disabled, and unless we find a match, we'll
			//reject the line.
			retval = false;
			boolean filtersValid = true;
			
			Iterator<pdrRowFilterDataRowElement> i = itsFilterList.iterator();
			while (i.hasNext())
			{
				pdrRowFilterDataRowElement aFilterEl = i.next();
				// The data value is trimmed but the filter value is not, so FilterValue "NSW1"
				// matches a cell of " nsw1 " but FilterValue " NSW1" does not.
				String aValue = Util.noNull(theDataRow[aFilterEl.ColumnIdx]).trim();
						
				// The operator is lower-cased so that "LIKE" and "like" select the same case.
				switch (aFilterEl.Operator.toLowerCase())
				{
				case "=":
					retval = aFilterEl.FilterValue.equalsIgnoreCase(aValue);
					break;
				case "!=":
					retval = ( ! aFilterEl.FilterValue.equalsIgnoreCase(aValue));
					break;
				case "like":
					retval = Util.wildCardMatch(aFilterEl.FilterValue, aValue);
					break;
				case "not like":
					retval = ( ! Util.wildCardMatch(aFilterEl.FilterValue, aValue));
					break;
				case ">":
					// Both sides must parse as doubles, for example value "5.5" against filter "5"
					// gives 5.5 > 5, true. Otherwise the criterion counts as no match and retval
					// keeps its earlier false.
					if (isDouble(aFilterEl.FilterValue) && isDouble(aValue))
					{
						double theFilterVal = Double.parseDouble(aFilterEl.FilterValue);
						double theCurrVal = Double.parseDouble(aValue);
						retval = (theCurrVal > theFilterVal);
					}
					else
					{
						Util_Logger.warning(logger,"Detected invalid numeric comparison in data filter " + itsFilterGroupName + ": (" + aValue + " > " + aFilterEl.FilterValue +")");
						filtersValid = false;
					}
					break;
					
				case "<":
					if (isDouble(aFilterEl.FilterValue) && isDouble(aValue))
					{
						double theFilterVal = Double.parseDouble(aFilterEl.FilterValue);
						double theCurrVal = Double.parseDouble(aValue);
						retval = (theCurrVal < theFilterVal);
					}
					else
					{
						Util_Logger.warning(logger,"Detected invalid numeric comparison in data filter " + itsFilterGroupName + ": (" + aValue + " < " + aFilterEl.FilterValue +")");
						filtersValid = false;
					}
					break;
					
				default:
					Util_Logger.warning(logger,"Detected unsupported data filter operator " + aFilterEl.Operator + " in data filter " + itsFilterGroupName );
					filtersValid = false;	
				}
				// The first criterion that matches accepts the row, so later criteria are not
				// checked and their definition errors are not reported for this row.
				if (retval == true)
					break;
			}
			// This error is written for each row that reaches an invalid criterion, so a bad
			// definition is logged again on many rows.
			if (filtersValid == false)
				Util_Logger.error(logger,"Detected one or more invalid definitions in data filter " + itsFilterGroupName);
		}
		return retval;
	}
	
	//get any filter criteria in sql format so that it can be added to a select from the table staging table
	//if null, then no filter criteria is generated (all rows are selected.)	
	public String getRowSqlCriteria()
	{
		return null;
	}
		
}
