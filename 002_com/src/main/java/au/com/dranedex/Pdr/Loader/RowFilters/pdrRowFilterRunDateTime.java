package au.com.dranedex.Pdr.Loader.RowFilters;

import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader row filter class selecting data rows by run datetime
 * compared with existing PDR data.
 */
public class pdrRowFilterRunDateTime extends pdrRowFilterInt {

   // Static data
   private static Logger logger = LoggerFactory.getLogger(pdrRowFilterRunDateTime.class);

   // Method to register required columns
   public void registerColumns(Connection oConn, String saColumnNames[], String saFileColumnNames[]) 
         throws Exception {
      registerRowSqlCriteriaIndexes(oConn,saFileColumnNames,
                           new String[]{new String("RUN_DATETIME")});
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
      return true;
   }

   // Method to provide SQL criteria to select the data
   public String getRowSqlCriteria() {
      StringBuffer oSql = new StringBuffer();
      oSql.append("RUN_DATETIME < ?");
      return oSql.toString();
   }
}
