package au.com.dranedex.Pdr.Loader.RowFilters;

import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader row filter class to check predispatch interval data by comparing
 * the PREDISPATCHSEQNO of the data row with existing data.
 */
public class pdrRowFilterPredispatchSeqNo extends pdrRowFilterInt {

   // Static data
   private static Logger logger = LoggerFactory.getLogger(pdrRowFilterPredispatchSeqNo.class);

   // Method to register required columns
   public void registerColumns(Connection oConn, String saColumnNames[], String saFileColumnNames[]) 
         throws Exception {
      // Registers PREDISPATCHSEQNO as the file column bound to the "?" in getRowSqlCriteria.
      registerRowSqlCriteriaIndexes(oConn,saFileColumnNames,
                           new String[]{new String("PREDISPATCHSEQNO")});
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
      // Rows are not checked individually. Selection is left to the SQL criteria.
      return true;
   }

   // Method to provide SQL criteria to select the data
   public String getRowSqlCriteria() {
      StringBuffer oSql = new StringBuffer();
      // The single "?" matches the one column registered in registerColumns, so the two must stay
      // in step.
      oSql.append("PREDISPATCHSEQNO < ?");
      return oSql.toString();
   }
}
