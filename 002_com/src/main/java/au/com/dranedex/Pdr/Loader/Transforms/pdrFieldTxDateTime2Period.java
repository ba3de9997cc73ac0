/*
 * Turns a date-time column value into its half-hour period number within the day, from 1 to 48.
 * The text is parsed with the handler's Java date format and read through a reused calendar. The
 * period comes back as a decimal string, and parse errors are logged and give null.
 */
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
 * Generates the 30 minute period corresponding to the given time.
 * 
 */
public class pdrFieldTxDateTime2Period extends pdrFieldTxInt
{
   /** Logger for class */
   private static Logger logger = LoggerFactory.getLogger(pdrFieldTxDateTime2Period.class);

   /**
    * Every call reuses this calendar, and setTime resets it each time, so no value carries over
    * between records.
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
         Date lTodaysDate = Util.strToDate(pValues[pColumnIndex], dbHandler.getJavaDateFormat());
         // Calendar fields are read in the JVM default time zone, so hour and minute come from
         // that zone.
         itsCalendar.setTime(lTodaysDate);
         
         // Period number within the day; midnight counts as the last period.
         int lPeriod = (itsCalendar.get(GregorianCalendar.HOUR_OF_DAY) * 2) + (itsCalendar.get(GregorianCalendar.MINUTE) / 30);
         // Integer division floors the minutes. 13:45 gives 13*2 + 45/30 = 27, while any time from
         // 00:00 to 00:29 gives 0, which becomes 48.
         if (lPeriod == 0)
         {
            lPeriod = 48;
         }

         lResult = "" + lPeriod;
      }
      catch (Exception ex)
      {
         Util_Logger.error(logger, "Error processing data transform for " + pValues[pColumnIndex]
            + ": " + ex.getMessage(), ex);
      }
      
      return (lResult);
   }
}
