/*
 * Supplies a computed column value: the current user name as reported by the database handler,
 * without reading the record's values.
 */
package au.com.dranedex.Pdr.Loader.Transforms;

import au.com.dranedex.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Returns the currently connected database user.
 * 
 */
public class pdrFieldTxComputedUser extends pdrFieldTxInt
{
   /** Logger for class */
   private static Logger logger = LoggerFactory.getLogger(pdrFieldTxComputedUser.class);

   /**
    * 
    * {@inheritDoc}
    */
   @Override
   public void registerColumns(Connection connection, List<pdrReportRecordMapping> pColumns,
      String[] pdrColumns)
   {}

   /**
    * 
    * {@inheritDoc}
    */
   @Override
   public String getTransform(int pColumnIndex, String[] pValues, String pCalType,
      Connection connection, DbHandler dbHandler, pdrLoaderTask task) throws ApplicationException
   {
      String lResult = null;
      try
      {
         // The connection argument is not passed on; the handler alone decides which user is
         // returned.
         lResult = dbHandler.getCurrentUser();
      }
      catch (Exception ex)
      {
         // Failures are only logged, so the column receives null instead of the exception.
         Util_Logger.error(logger, "Error generating computed column USER transform: " + ex.getMessage(), ex);
      }
      
      // A null result means the lookup failed and was logged above.
      return (lResult);
   }
}
