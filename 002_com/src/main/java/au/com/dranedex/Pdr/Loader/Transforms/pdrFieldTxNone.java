package au.com.dranedex.Pdr.Loader.Transforms;

import au.com.dranedex.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;

import java.sql.Connection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transform for doing nothing
 *
 */
public class pdrFieldTxNone extends pdrFieldTxInt
{
	/**
	 * Declared but never used by this transform.
	 */
	private static Logger logger = LoggerFactory.getLogger(pdrFieldTxNone.class);
	
	public pdrFieldTxNone()
	{
	}

	/**
	 * Register required columns - none for this transform
	 * @param conn
	 * @param itsFieldMappings
	 * @param itsTableColumns
	 */
	public void registerColumns(Connection conn, List<pdrReportRecordMapping> itsFieldMappings, String[] itsTableColumns)
	{
		// No columns required
	}
	
	/**
	 * Return the transform - returns as src value
	 */
	public String getTransform(int colIdx, String[] fileColumns, String itsFileName, Connection conn, DbHandler itsDatabase, pdrLoaderTask itsTask) throws ApplicationException
	{
		// Passes the file value through unchanged, including null or empty.
		return fileColumns[colIdx];
	}
	
}
