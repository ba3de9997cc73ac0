package au.com.dranedex.Pdr.Loader.RowFilters;

import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Row filter class to apply no filtering criteria to input data.
 */
public class pdrRowFilterNone extends pdrRowFilterInt {

   // Static data
   private static Logger logger = LoggerFactory.getLogger(pdrRowFilterNone.class);
   
   // Method to register required columns
   public void registerColumns(Connection oConn, String saColumnNames[], String saFileColumnNames[]) {
      // Do nothing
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
      // Every row is accepted.
      return true;
   }
   
   // Method to provide SQL criteria to select the data
   public String getRowSqlCriteria() {
      // Null means no extra SQL selection criteria apply.
      return null;
   }
}
