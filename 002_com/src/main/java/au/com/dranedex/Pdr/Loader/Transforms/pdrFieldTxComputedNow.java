/*
 * Supplies a computed column value: the current date-time text reported by the database handler.
 * The record's values and column index are never read.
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
 * Returns the current date and time for the field, as given by the database handler.
 * 
 */
public class pdrFieldTxComputedNow extends pdrFieldTxInt
{
   /** Logger for class */
   private static Logger logger = LoggerFactory.getLogger(pdrFieldTxComputedNow.class);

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
         // The handler alone sets the format of this text; nothing here parses or reformats it.
         lResult = dbHandler.getCurrentDateTime();
      }
      catch (Exception ex)
      {
         // Failures are only logged, so the column receives null rather than the exception.
         Util_Logger.error(logger, "Error generating computed column NOW transform: " + ex.getMessage(), ex);
      }
      
      return (lResult);
   }
}
