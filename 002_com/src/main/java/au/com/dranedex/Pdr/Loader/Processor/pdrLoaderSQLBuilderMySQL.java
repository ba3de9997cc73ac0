package au.com.dranedex.Pdr.Loader.Processor;

import java.util.List;

/**
 * Handler to build the higher performance SQL for inserts and updates on MySQL.
 */
public class pdrLoaderSQLBuilderMySQL extends pdrLoaderSQLBuilderStandard {

	@Override
	public String getID() {
		return "MYSQL";
	}


	/** 
	 * Defined syntax for handling upsert in the SQL builder implementation.  
	 * Uses a no-op update of the first primary key column when the row already exists.
	 */
    @Override
	public String getInsertOnDuplicatePostValues(List<String> thePkCols) {
 		// Requires at least one primary key column, otherwise get(0) throws. The self-assignment
 		// leaves an existing row unchanged.
 		return "ON DUPLICATE KEY UPDATE " + thePkCols.get(0) + " = " + thePkCols.get(0);
 	}

    
	/**
	 * Indicate if the optional update clauses defined by getInsertOnDuplicatePostValues contain parameterized values that need to be populated into the prepared statement.  
	 */
	@Override
	public boolean getInsertOnDuplicatePostValuesHasParams() {
		return false;
	}

	
	/**
	 * Indicates if the JDBC returned row count can be used for determining if a row was inserted or updated
	 */
	@Override
	public boolean getInsertOnDuplicateUseJDBCRowCount() {
		// Because the upsert is a no-op update, the JDBC row count is not used to tell an insert
		// from an update.
		return false;
	}

}
