package au.com.dranedex.Pdr.Loader.RowFilters;

import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader row filter class selecting data rows by report datetime
 * compared with existing PDR data.
 */
public class pdrRowFilterReportDatetime extends pdrRowFilterInt {

   // Static data
   private static Logger logger = LoggerFactory.getLogger(pdrRowFilterReportDatetime.class);

   // Method to register required columns
   public void registerColumns(Connection oConn, String saColumnNames[], String saFileColumnNames[]) 
         throws Exception {
      // Registers REPORT_DATETIME as the file column bound to the "?" in the criteria.
      registerRowSqlCriteriaIndexes(oConn,saFileColumnNames,
                           new String[]{new String("REPORT_DATETIME")});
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
      // Selection is done only through getRowSqlCriteria.
      return true;
   }

   // Method to provide SQL criteria to select the data
   public String getRowSqlCriteria() {
      StringBuffer oSql = new StringBuffer();
      // The single placeholder corresponds to the REPORT_DATETIME index registered above.
      oSql.append("REPORT_DATETIME < ?");
      return oSql.toString();
   }
}
