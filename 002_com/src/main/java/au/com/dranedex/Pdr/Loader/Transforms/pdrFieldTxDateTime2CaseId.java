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
 * ccyymmdd is the date of dispatch and ppp is the 5 minute dispatch period associated with the given time.
 * 
 */
public class pdrFieldTxDateTime2CaseId extends pdrFieldTxInt
{
   /** Logger for class */
   private static Logger logger = LoggerFactory.getLogger(pdrFieldTxDateTime2CaseId.class);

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
         // The value must be in the database handler's Java date format.
         Date lTodaysDate = Util.strToDate(pValues[pColumnIndex], dbHandler.getJavaDateFormat());
         itsCalendar.setTime(lTodaysDate);
         // Periods count from midnight with no 04:00 offset. 01:07 gives 12 + 1 = 13, and midnight
         // gives period 000.
         int lPeriod = (itsCalendar.get(GregorianCalendar.HOUR_OF_DAY) * 12) + (itsCalendar.get(GregorianCalendar.MINUTE) / 5);
         // The date is taken from the unshifted time, so a midnight time stays on its own day.
         lResult = Util.dateToStr(lTodaysDate, "yyyyMMdd") + itsFormat.format(lPeriod);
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
