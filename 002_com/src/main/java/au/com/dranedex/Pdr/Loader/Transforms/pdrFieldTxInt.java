package au.com.dranedex.Pdr.Loader.Transforms;

import au.com.dranedex.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Database.DbPreparedStatementParam;

import java.sql.Connection;
import java.util.List;

/**
 * Base class for column transforms
 *
 */
public abstract class pdrFieldTxInt
{
	private String itsParam1;

	/**
	 * Parameter of the transform (TRANSFORM_PARAM1 of the column mapping)
	 */
	public String getParam1() { return itsParam1;}
	public void setParam1(String theInput) { this.itsParam1 = theInput;}

	/**
	 * Registers columns for transform (if required)
	 * @param conn Database connection
	 * @param itsFieldMappings Field mappings
	 * @param itsTableColumns Table columns
	 * @throws ApplicationException 
	 */
	abstract public void registerColumns(Connection conn, List<pdrReportRecordMapping> itsFieldMappings, String[] itsTableColumns) throws ApplicationException;
	
	/**
	 * Returns a transform for column
	 * @param colIdx Column index of column to transform
	 * @param fileColumns Columns from file
	 * @param itsFileName Name of file being processed
	 * @param conn Database connection
	 * @param itsDatabase DbHandler
	 * @param itsTask pdrLoaderTask 
	 * @throws ApplicationException 
	 */
	abstract public String getTransform(int colIdx, String[] fileColumns, String itsFileName, Connection conn, DbHandler itsDatabase, pdrLoaderTask itsTask) throws ApplicationException;
	
	/**
	 * Override if specific precision/scale format or other issues for 'insert' statement
	 */
	public DbPreparedStatementParam getSqlPreparedStatementInsertFormat(DbHandler itsDatabase, DbHandlerField itsField)
	{
		// The default uses the database format for the field unchanged; subclasses override it
		// when the SQL needs wrapping.
		return itsDatabase.getSqlPreparedStatementFormat(itsField);
	}
	
	/**
	 * Override if specific precision/scale format or other issues for 'update' statement
	 */
	public DbPreparedStatementParam getSqlPreparedStatementUpdateFormat(DbHandler itsDatabase, DbHandlerField itsField)
	{
		// Kept separate from the insert format so an update can differ, as in
		// pdrFieldTxScenario2Denorm.
		return itsDatabase.getSqlPreparedStatementFormat(itsField);
	}
	
}
