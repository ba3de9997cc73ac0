package au.com.dranedex.Pdr.Loader.Transforms;

import au.com.dranedex.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Truncates the time information in the date, so that only the date is stored.
 * 
 */
public class pdrFieldTxDateTime2Date extends pdrFieldTxInt
{
   /** Logger for class */
   private static Logger logger = LoggerFactory.getLogger(pdrFieldTxDateTime2Date.class);

   /**
    * One calendar per instance is reused on every call, so a single instance must not serve two
    * threads at once.
    */
   private GregorianCalendar itsCalendar = new GregorianCalendar(TimeZone.getDefault());
   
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
         // The value must be in the database handler's Java date format.
         Date lTodaysDate = Util.strToDate(pValues[pColumnIndex], dbHandler.getJavaDateFormat());
         itsCalendar.setTime(lTodaysDate);
         
         // Go back one second so that a time of exactly 00:00 belongs to the previous day.
         itsCalendar.add(GregorianCalendar.SECOND, -1);

         // Remove the time component of the date.
         itsCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
         // Any milliseconds in the parsed value are not cleared, so they carry into the result.
         itsCalendar.set(GregorianCalendar.MINUTE, 0);
         itsCalendar.set(GregorianCalendar.SECOND, 0);

         // The result text is in the form given by the database handler's SQL date formatting.
         lResult = dbHandler.getSqlDate(itsCalendar.getTime());
      }
      catch (Exception ex)
      {
         // An unparseable date is logged and the method returns null.
         Util_Logger.error(logger, "Error processing data transform for " + pValues[pColumnIndex]
            + ": " + ex.getMessage(), ex);
      }
      
      return (lResult);
   }
}
