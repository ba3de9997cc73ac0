package au.com.dranedex.Pdr.Loader.Transforms;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routine to return default value
 */
public class pdrFieldTxDefaultValueSQL extends pdrFieldTxDefaultValue {
    private static Logger logger = LoggerFactory.getLogger(pdrFieldTxDefaultValueSQL.class);
    
    /**
     * This is set once in registerColumns and stays null if the query fails or returns no rows.
     */
    private String itsDefaultValue;
    
    
    /**
     * Routine to indicate which columns need to be 
     * retained for transformation.
     * 
     * @param conn  Database connection handle
     * @param theColumns    Columns to be retained
     * @param thePdrColumns  List of PDR columns from input data
     */
    @Override
    public void registerColumns(Connection conn, List<pdrReportRecordMapping> theColumns, String[] thePdrColumns)
        throws ApplicationException {
        
        try (Statement stmt = conn.createStatement()) {
            DbHandler db = DbManager.getDbHandler();
            // The first parameter is placed into the SQL text as an expression and is not bound as
            // a value. When several rows come back, the last row's first column is kept.
            try (ResultSet rslt = stmt.executeQuery("select " + getParam1() + " " + db.getNoTable())) {
                while (rslt.next()) {
                    itsDefaultValue = rslt.getString(1);
                }
            }
        } catch (Exception e) {
            // A failure is only logged. Blank values are then written as null.
            Util_Logger.error(logger,"Unable to get default value from database function [" + 
                    getParam1() + "] in transform: " + e.getMessage(), e);
        }
    }

    /**
     * Method to get the transformed column number
     * 
     * @param theColumnIdx       Index of column which has been mapped
     * @param theColumns         All original data columns
     * @param theDestColumnName  Name of the column to be inserted/updated
     * @return the column value, or the value read from the database if the value is blank
     */
    @Override
    public String getTransform(int theColumnIdx, 
        String[] theColumns, String theDestColumnName, Connection conn, 
        DbHandler theDb, pdrLoaderTask task) 
    throws ApplicationException {
        
        String result = null;
        
        // A missing source column yields null, even when a default was loaded.
        if (theColumnIdx >= 0) {
            result = theColumns[theColumnIdx];
            if (Util.isBlank(result)) {
                result = itsDefaultValue;
            }
        }

        return result;
    }

}
