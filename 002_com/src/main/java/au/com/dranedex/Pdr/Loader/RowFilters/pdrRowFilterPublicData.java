package au.com.dranedex.Pdr.Loader.RowFilters;

import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Public data filter - Filter data in PUBLIC_ panel files.
 */
public class pdrRowFilterPublicData extends pdrRowFilterInt {

   // Static data
   private static Logger logger = LoggerFactory.getLogger(pdrRowFilterPublicData.class);
   
   // Register filter columns
   public void registerColumns(Connection oConn, String saColumnNames[], String saFileColumnNames[]) {
   }
   
   /**
    * Filter rows for public data by task name.
    * @param saRowData Data columns
    * @param oConn Database connection
    * @param oDb Database handler
    * @param oTsk Loader task
    * @return true=data row is valid for loading to database
    * @throws ApplicationException Provided to enable generation of exceptions
    */
   public boolean getRowValid(String saRowData[], Connection oConn, DbHandler oDb, pdrLoaderTask oTsk)
         throws ApplicationException {
      // This is the exact inverse of pdrRowFilterPrivateData. A null task name is rejected here.
      return Util.noNull(oTsk.getName()).toUpperCase().startsWith("PUBLIC_");
   }
   
   // Method to obtain filter criteria for database queries
   public String getRowSqlCriteria() {
      return null;
   }
}
