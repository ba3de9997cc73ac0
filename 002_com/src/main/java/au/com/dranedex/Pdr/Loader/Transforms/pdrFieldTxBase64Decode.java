/*
 * Turns the Base64 text of the mapped column back into a string. Column registration does nothing
 * here, and any exception is logged and gives null.
 */
package au.com.dranedex.Pdr.Loader.Transforms;

import au.com.dranedex.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Decodes the data content from a base64 encoded field and returns the result
 * 
 */
public class pdrFieldTxBase64Decode extends pdrFieldTxInt
{
   /** Logger for class */
   private static Logger logger = LoggerFactory.getLogger(pdrFieldTxBase64Decode.class);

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
         // Both getBytes and the String constructor use the platform default charset, so non-ASCII
         // results depend on it; for example "SGk=" yields "Hi".
         lResult = new String(Base64.decodeBase64(pValues[pColumnIndex].getBytes()));
      }
      catch (Exception ex)
      {
         // A null column value makes getBytes throw, so the error is logged here and the method
         // returns null.
         Util_Logger.error(logger, "Error processing data transform for " + pValues[pColumnIndex]
            + ": " + ex.getMessage(), ex);
      }
      
      return (lResult);
   }

}
