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

/**
 * Row filter to restrict load to only DUIDs that are identified for copy to loader
 * tables in table OTHER_DUID_OWNERS.  
 */
public class pdrRowFilterOtherDuidOwners extends pdrRowFilterInt {

   // Static data
   private static Logger logger = LoggerFactory.getLogger(pdrRowFilterOtherDuidOwners.class);

   // Internal data
   private int itsDuidIndex;
   /**
    * Holds the DUID strings with COPY_DATA_FLAG = 'Y', loaded once in registerColumns and appended
    * to on each later call.
    */
   private Vector itsDuidList;

   // Constructor method
   public pdrRowFilterOtherDuidOwners() {
      itsDuidList = new Vector();
   }

   // Method to register required columns
   public void registerColumns(Connection oConn, String saColumnNames[], String saFileColumnNames[]) throws Exception {
      // If several columns match "DUID", the last one is used. With none, the filter passes every
      // row.
      itsDuidIndex = -1;
      for (int ii=0; ii<saColumnNames.length; ii++) {
         if (saColumnNames[ii].equalsIgnoreCase("DUID")) {
            itsDuidIndex = ii;
         }
      }
      Statement oStmt = null;
      ResultSet oRs = null;
      try {
         oStmt = oConn.createStatement();
         // The table is not schema-qualified, so the connection's default schema decides which
         // table is read.
         oRs = oStmt.executeQuery("Select DUID from OTHER_DUID_OWNERS where COPY_DATA_FLAG = 'Y'");
         while(oRs.next()) {
            itsDuidList.add(oRs.getString("DUID"));
         }
         oRs.close(); oRs = null;
         oStmt.close(); oStmt = null;
      }
      catch (Exception oEx) {
         try {oRs.close();} catch (Exception oEx1) {}
         try {oStmt.close();} catch (Exception oEx1) {}
         // A query failure logs a warning, and is passed back to the caller when the block has a
         // DUID column.
         Util_Logger.warning(logger,
               "Detected error in row filter "+this.getClass().getName()+": "+oEx.getMessage(),
               oEx);
         if (itsDuidIndex >= 0)
            throw oEx;
      }
   }
  
   /**
    * Routine to test whether data row filter is valid.
    * @param saRowData Data columns
    * @param oConn Database connection
    * @param oDb Database handler
    * @param oTsk Loader task
    * @return true=data row is valid for loading to database
    * @throws ApplicationException Provided to enable generation of exceptions
    */
   public boolean getRowValid(String saRowData[], Connection oConn, DbHandler oDb, pdrLoaderTask oTsk)
         throws ApplicationException {
      boolean lValid = true;
      if (itsDuidIndex >= 0) {
         // The match is case-sensitive and exact, unlike the column-name lookup above.
         lValid = itsDuidList.contains(saRowData[itsDuidIndex]);
      }
      return lValid;
   }

   // Method to provide SQL criteria to select the data
   public String getRowSqlCriteria() {
      return null;
   }
}
