/*
 * Turns a date-time column value into its five-minute period number counted from 04:00, from 1 to
 * 288. The text is parsed with the handler's Java date format and shifted back four hours on a
 * reused calendar. Only the period is returned, as a decimal string, not the dispatch date, and
 * parse errors give null.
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
 * Generates the 5 minute dispatch period corresponding to the given time, counting periods from 04:00.
 * 
 */
public class pdrFieldTxDateTime2PeriodDS extends pdrFieldTxInt
{
   /** Logger for class */
   private static Logger logger = LoggerFactory.getLogger(pdrFieldTxDateTime2PeriodDS.class);

   /**
    * Calling setTime at the start of each call discards the previous record's four-hour shift.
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
         itsCalendar.setTime(lTodaysDate);
         
         // Shift so that 04:00 becomes the start of the day; 04:00 itself counts as the last period.
         itsCalendar.add(GregorianCalendar.HOUR, -4);
         // For 13:47 the shifted time is 09:47, giving 9*12 + 47/5 = 117. Times from 04:00 to
         // 04:04 shift to 00:00–00:04 and give 0, which maps to 288.
         int lPeriod = (itsCalendar.get(GregorianCalendar.HOUR_OF_DAY) * 12) + (itsCalendar.get(GregorianCalendar.MINUTE) / 5);
         if (lPeriod == 0)
         {
            lPeriod = 288;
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
