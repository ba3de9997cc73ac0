package au.com.dranedex.Pdr.Loader.Transforms;

import au.com.dranedex.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Generates the case id associated with the date and time within the field. Case ids are in the format ccyymmddppp, where
 * ccyymmdd is the date of dispatch and ppp is the 5 minute dispatch period associated with the given time. Periods are
 * counted from 04:00, and the period ending at 04:00 is the last period of the previous dispatch date.
 * 
 */
public class pdrFieldTxDateTime2CaseIdDS extends pdrFieldTxInt
{
   /** Logger for class */
   private static Logger logger = LoggerFactory.getLogger(pdrFieldTxDateTime2CaseIdDS.class);

   /**
    * One calendar per instance is reused on every call, so a single instance must not serve two
    * threads at once.
    */
   private GregorianCalendar itsCalendar = new GregorianCalendar(TimeZone.getDefault());
   /**
    * Pads the period to three digits, so 5 becomes "005".
    */
   private DecimalFormat itsFormat = new DecimalFormat("000");
   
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
         // Moves the time back so that 04:00 becomes midnight of the dispatch day. 04:05 becomes
         // 00:05, which is period 1.
         itsCalendar.add(GregorianCalendar.HOUR_OF_DAY, -4);
         int lPeriod = (itsCalendar.get(GregorianCalendar.HOUR_OF_DAY) * 12) + (itsCalendar.get(GregorianCalendar.MINUTE) / 5);
         // 04:00 itself shifts to period 0. It is the end of the previous day's last period, so it
         // becomes 288 on the day before.
         if (lPeriod == 0)
         {
            lPeriod = 288;
            itsCalendar.add(GregorianCalendar.DAY_OF_MONTH, -1);
         }
         // The date comes from the shifted calendar, so times before 04:00 land on the previous
         // dispatch date.
         lResult = Util.dateToStr(itsCalendar.getTime(), "yyyyMMdd") + itsFormat.format(lPeriod);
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
