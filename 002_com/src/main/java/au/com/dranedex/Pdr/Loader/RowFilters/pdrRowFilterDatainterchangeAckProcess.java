package au.com.dranedex.Pdr.Loader.RowFilters;

import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Captures acknowledgement fields but loads no rows; the status update runs once per data block.
 */
public class pdrRowFilterDatainterchangeAckProcess extends pdrRowFilterInt {

	private static Logger logger = LoggerFactory.getLogger(pdrRowFilterDatainterchangeAckProcess.class);
	
	//csv fields of interest
	private int itsFilenameIndex;
	private int itsStatusIndex;
	private int itsErrorMessageIndex;
	
	//The values of the last row presented are stored so that the acknowledgement
	//can be processed once the data block has completed
	private String itsFilename;
	private String itsStatus;
	private String itsErrorMessage;
	
	public void registerColumns(Connection theConn, String[] theDbColumns, String[] theCsvColumns) {
		
		itsFilenameIndex = findColumn("FILENAME",theDbColumns);
		itsStatusIndex = findColumn("STATUS",theDbColumns);
		itsErrorMessageIndex =findColumn("ERROR_MESSAGE",theDbColumns);
		return;
	}

	//Doubles single quotes so that a value can be embedded in a SQL string literal
	private static String sqlQuote(String theValue)
	{
		return theValue == null ? null : theValue.replace("'", "''");
	}
	
	public boolean getRowValid(String[] theDataRow, Connection theConn, DbHandler theDbHandler, pdrLoaderTask theDataTask) throws ApplicationException
	{
		
		//We capture the values of each data row
		
		if (itsFilenameIndex >= 0)
			itsFilename = theDataRow[itsFilenameIndex];
		if (itsStatusIndex >= 0)
			itsStatus = theDataRow[itsStatusIndex];
		if (itsErrorMessageIndex >= 0)
			itsErrorMessage = theDataRow[itsErrorMessageIndex];

		//But we don't actually load the data
		return false;
	}
	
	//get any filter criteria in sql format so that it can be added to a select from the table staging table
	//if null, then no filter criteria is generated (all rows are selected.)	
	public String getRowSqlCriteria()
	{
		return null;
	}
	
	//The completedDataBlock gives us a chance to process the acknowledgement at the end of
	//the data block, utilising the column values that we captured during the row processing phase 
	public void completedDataBlock(Connection theConn) throws ApplicationException
	{		
		// All three columns must exist, otherwise nothing is updated.
		if (itsFilenameIndex >= 0 && itsStatusIndex >= 0 && itsErrorMessageIndex >= 0)
		{
			
			Statement stmt = null;
			
			pdrConfigManager theConfig = pdrConfigManager.getInstance();
			DbHandler theHandler = DbManager.getDbHandler();
			
			try
			{
				// A block with no rows leaves itsStatus null and this throws, which the catch
				// logs.
				if (itsStatus.equalsIgnoreCase("FAILURE"))
					{
						//Log this as an error record without raising an exception
						Util_Logger.errorNoRaise(logger,"Detected AEMO rejection of request file " + itsFilename + ": " + itsErrorMessage);
						
						stmt = theConn.createStatement();
						stmt.executeUpdate("update " + theHandler.getTableReference(theConfig.getDefaultManagementSchema(),"PDR_REQUEST_LOG") + " set STATUS = 'REJECTED' " +
								",STATUS_DATE = " + theHandler.getSqlDate(new Date()) + " ,ERROR_MESSAGE = '" + sqlQuote(itsErrorMessage) + "' " +
								"where FILENAME = '" + sqlQuote(itsFilename) + "'");
						// The manifest update finds its request through PDR_REQUEST_LOG by the
						// same filename.
						stmt.executeUpdate("update " + theHandler.getTableReference(theConfig.getDefaultManagementSchema(),"PDR_MANIFEST_REQUEST") + " set STATUS = 'REJECTED' " +
								",STATUS_DATE = " + theHandler.getSqlDate(new Date()) + " ,ERROR_MESSAGE = '" + sqlQuote(itsErrorMessage) + "' " +
								"where PDR_REQUEST_ID = (select PDR_REQUEST_ID from " + theHandler.getTableReference(theConfig.getDefaultManagementSchema(),"PDR_REQUEST_LOG") + " where FILENAME = '" + sqlQuote(itsFilename) + "')");
						stmt.close();
					}
			}
			catch (Exception ex)
			{
				// stmt is still null when the failure happens before createStatement, and that
				// close error is swallowed.
				try {stmt.close();} catch (Exception ex2) {};
				Util_Logger.error(logger,"Error updating STATUS for AEMO response to request " + itsFilename + ": " + ex.getMessage(),ex);
			}
				
		}
	}
}
