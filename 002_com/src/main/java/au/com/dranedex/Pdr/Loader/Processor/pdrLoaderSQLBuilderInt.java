package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecord;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dranedex.Pdr.Loader.RowFilters.pdrRowFilterInt;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/*
 * Interface implemented by all SQL builder implementations. 
 */
public interface pdrLoaderSQLBuilderInt extends AutoCloseable {

	/** 
	 * Return interface identifier for the SQL builder. 
	 * This is used to register implementations with the factory. 
	 * Always use an upper case value to ensure case insensitive comparison can be done.
	 */
	public String getID();
	
	/** 
	 * Create the required insert prepared statement
	 * @param theConnection A database connection 
	 * @param theDbHandler  Wrapper for database systems. 
	 * @param theTask Task being processed.  Required for column mappings
	 * @param theReportRec Configuration details for the report. Required for column mappings
	 * @param theInsertFilters Filter definitions in the Insert list
	 * @param theInsertMapping Column mappings for insert 
	 */
	public void createPreparedStatementInsert(Connection theConnection, DbHandler theDbHandler, pdrLoaderTask theTask, pdrReportRecord theReportRec, pdrRowFilterInt[] theInsertFilters, List<pdrReportRecordMapping> theInsertMapping) throws Exception;

	/**
	 * Generate block of data values to be inserted/updated in the table.
	 * @param theConnection A database connection 
	 * @param theDbHandler  Wrapper for database systems. 
	 * @param theTask Task being processed
	 * @param theReportRec Configuration details for the current report
	 * @param theMappings Column mappings
	 * @param theSourceVals Values for this iteration
	 */
	public void applyInsertParameters(Connection theConnection, DbHandler theDbHandler, pdrLoaderTask theTask, pdrReportRecord theReportRec, List<pdrReportRecordMapping> theMappings, String[] theSourceVals) throws ApplicationException, SQLException;

	/**
	 * Execute details inserted into the insert batch
	 * @param theConnection A database connection 
	 * @return An array of update counts indicating the number of rows affected by each statement in the batch
	 */
	public int[] executeInsertBatch(Connection theConnection) throws ApplicationException, SQLException;
	
	
	/** 
	 * Create the required update prepared statement
	 * @param theConnection A database connection 
	 * @param theDbHandler  Wrapper for database systems. 
	 * @param theTask Task being processed.  Required for column mappings
	 * @param theReportRec Configuration details for the report. Required for column mappings
	 * @param theInsertFilters Filter definitions in the Update list
	 * @param theUpdateMapping Column mappings for update 
	 */
	public void createPreparedStatementUpdate(Connection theConnection, DbHandler theDbHandler, pdrLoaderTask theTask, pdrReportRecord theReportRec, pdrRowFilterInt[]theInsertFilters, List<pdrReportRecordMapping> theUpdateMapping) throws Exception;

	/**
	 * Generate block of data values to be used to perform the update.
	 * @param theConnection A database connection 
	 * @param theDbHandler  Wrapper for database systems. 
	 * @param theTask Task being processed
	 * @param theReportRec Configuration details for the current report
	 * @param theFilters Filter definitions in the Update list
	 * @param theMappings Column mappings for update
	 * @param theSourceVals Values for this iteration
	 */
	public void applyUpdateParameters(Connection theConnection, DbHandler theDbHandler, pdrLoaderTask theTask, pdrReportRecord theReportRec, pdrRowFilterInt[] theFilters, List<pdrReportRecordMapping> theMappings, String[] theSourceVals) throws ApplicationException, SQLException;
	
	/**
	 * Execute details inserted into the update batch
	 * @param theConnection A database connection 
	 * @return An array of update counts indicating the number of rows affected by each statement in the batch
	 */
	public int[] executeUpdateBatch(Connection theConnection) throws ApplicationException, SQLException;


	/**
	 * Initialize batch details.  Must call this method prior to any updates being added to the current batch items 
	 */
	public void initBatch();
	

	/** 
	 * Defined syntax for handling upsert in the SQL builder implementation.  
	 * Return an empty string if not supported.
	 * @param thePkCols The primary key columns of the table.  Not required but may be needed by the implementation to provide a valid syntax if specific values are required in order to perform the update. 
	 */
	public String getInsertOnDuplicatePostValues(List<String> thePkCols);

	/**
	 * Indicate if the optional update clauses defined by getInsertOnDuplicatePostValues contain parameterized values that need to be populated into the prepared statement.
	 * If parameters are required then these will be derived from the full list of columns defined for the table. 
	 */
	public boolean getInsertOnDuplicatePostValuesHasParams();
	
	/**
	 * Indicates if the JDBC returned row count can be used for determining if a row was inserted or updated
	 */
	public boolean getInsertOnDuplicateUseJDBCRowCount();
	
	/**
	 * Indicates if a process to perform periodic cleanup should be run
	 */
	public boolean doPeriodicCleanup();
	
	/**
	 * Get the maximum age for records in the database.
	 * Note that not all databases would require the implementation of periodic cleanup. 
	 * Those that do not implement periodic cleanup should return 0.
	 */
	public int getPeriodicCleanupMaxAgeMins();

	/**
	 * Set the max age in minutes for records in the database.
	 * Has effect if periodic cleanup is enabled.
	 */
	public void setPeriodicCleanupMaxAgeMins(int theMaxAgeMins);
	
	/**
	 * Perform any periodic cleanup process required to manage table volumes
	 */
	public void runPeriodicCleanup();
	
	
}
