package au.com.dranedex.Pdr.Loader.RowFilters;

import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Row filter that restricts load of records with a DUID to the DUIDs
//listed in ROWFILTER_CURRENT_DUID_OWNER.
public class pdrRowFilterCurrentDuidOwner extends pdrRowFilterInt {

	/**
	 * Rows whose DUID is not in the list are rejected; tables without a DUID column load every
	 * row.
	 */
	private static Logger logger = LoggerFactory.getLogger(pdrRowFilterCurrentDuidOwner.class);

	private int itsDuidIndex;
	private Vector itsDuidList = new Vector();
	
	public void registerColumns(Connection theConn, String[] theDbColumns, String[] theCsvColumns) throws Exception {
		
		//Find the duid column in the uploaded data record.
		itsDuidIndex = -1;
		// The last matching column wins if DUID appears more than once.
		for (int aCol=0; aCol < theDbColumns.length; aCol++)
			if (theDbColumns[aCol].equalsIgnoreCase("DUID"))
				itsDuidIndex = aCol;
		
		//Read in the list of current duids
		Statement stmt = null;
		ResultSet rs = null;
		
		try
		{
			stmt = theConn.createStatement();
			// If this query fails the error is passed back to the caller when the block has a
			// DUID column.
			rs = stmt.executeQuery("select distinct DUID from ROWFILTER_CURRENT_DUID_OWNER");
			while (rs.next())
			{
				itsDuidList.add(rs.getString("DUID"));
			}
			rs.close();
			stmt.close();
		}
		catch (Exception ex)
		{
			if (rs != null)
				try  {rs.close();} catch (Exception ex2) {};
			if (stmt != null)
				try  {stmt.close();} catch (Exception ex2) {};
			Util_Logger.warning(logger,"Detected error in row filter " + this.getClass().getName() + ": " + ex.getMessage(),ex);
			if (itsDuidIndex >= 0)
				throw ex;
		}

	}
	
	public boolean getRowValid(String[] theDataRow, Connection theConn, DbHandler theDbHandler, pdrLoaderTask theDataTask) throws ApplicationException
	{
		boolean retval = true;
		if (itsDuidIndex >= 0)
		{
			// Matching is exact and case-sensitive; a null DUID only matches a null entry read
			// from the table.
			retval = itsDuidList.contains(theDataRow[itsDuidIndex]);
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
