package au.com.dranedex.Pdr.Loader.RowFilters;

import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Private data filter - filter data in non-PUBLIC_ panel files.
 */
public class pdrRowFilterPrivateData extends pdrRowFilterInt {

   // Static data
   private static Logger logger = LoggerFactory.getLogger(pdrRowFilterPrivateData.class);
   
   // Method to register filter columns
   public void registerColumns(Connection oConn, String saColumnNames[], String saFileColumnNames[]) {
   }
   
   /**
    * Check if data row is valid - ie only load rows if data set is not PUBLIC_
    * data set.
    * @param saRowData Data columns
    * @param oConn Database connection
    * @param oDb Database handler
    * @param oTsk Loader task
    * @return true=data row is valid for loading to database
    * @throws ApplicationException Provided to enable generation of exceptions
    */
   public boolean getRowValid(String saRowData[], Connection oConn, DbHandler oDb, pdrLoaderTask oTsk)
         throws ApplicationException {
      // A null task name counts as non-public, so its rows load. The prefix test ignores case.
      return !Util.noNull(oTsk.getName()).toUpperCase().startsWith("PUBLIC_");
   }
   
   // Method to provide SQL criteria to select the data
   public String getRowSqlCriteria() {
      return null;
   }
}
