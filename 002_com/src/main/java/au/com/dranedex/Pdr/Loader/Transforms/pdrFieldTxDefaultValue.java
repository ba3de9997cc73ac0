package au.com.dranedex.Pdr.Loader.Transforms;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routine to return default value
 */
public class pdrFieldTxDefaultValue extends pdrFieldTxInt {
	private static Logger logger = LoggerFactory.getLogger(pdrFieldTxDefaultValue.class);
	
	
	/**
	 * Routine to indicate which columns need to be 
	 * retained for transformation.
	 * 
	 * @param conn	Database connection handle
	 * @param theColumns	Columns to be retained
	 * @param thePdrColumns	List of PDR columns from input data
	 */
	@Override
	public void registerColumns(Connection conn, List<pdrReportRecordMapping> theColumns, String[] thePdrColumns)
        throws ApplicationException {
		//nothing to do here
	}
	
	/**
	 * Method to get the transformed column number
	 * 
	 * @param theColumnIdx	 Index of column which has been mapped
	 * @param theColumns	 All original data columns
	 * @param theDestColumnName  Name of the column to be inserted/updated
	 * @return the column value, or the first parameter if the value is blank
	 */
	@Override
	public String getTransform(int theColumnIdx, 
        String[] theColumns, String theDestColumnName, Connection conn, 
        DbHandler theDb, pdrLoaderTask task) 
    throws ApplicationException {
		
		String result = null;
        
        // A negative index means the column is absent from the input, and the result is null
        // rather than the default.
        if (theColumnIdx >= 0) {
            result = theColumns[theColumnIdx];
            if (Util.isBlank(result)) {
                // A blank value is replaced by the configured first parameter, which may itself be
                // null.
                result = getParam1();
            }
        }

        return result;
	}

}
