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
 * Generates the dispatch date and time for the field with the case id. Case ids hold the dispatch date as ccyymmdd
 * starting at the second character, followed by the 30 minute period number in the dispatch date. Periods are counted
 * from 04:00 on the dispatch date.
 * 
 */
public class pdrFieldTxCaseId2DateTimePD extends pdrFieldTxInt
{
   /** Logger for class */
   private static Logger logger = LoggerFactory.getLogger(pdrFieldTxCaseId2DateTimePD.class);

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
         Date lTodaysDate = Util.strToDate(pValues[pColumnIndex].substring(1,9), "yyyyMMdd");
         itsCalendar.setTime(lTodaysDate);
         int lPeriod = Integer.parseInt(pValues[pColumnIndex].substring(9));
         // The 04:00 start has to be added to the midnight date before the periods are counted.
         itsCalendar.add(GregorianCalendar.HOUR_OF_DAY, 4);
         // Thirty minutes per period. For period 1 the result is 04:30, and period 48 rolls over
         // to 04:00 the next day.
         itsCalendar.add(GregorianCalendar.MINUTE, 30 * lPeriod);
         lResult = Util.dateToStr(itsCalendar.getTime(), dbHandler.getJavaDateFormat());
      }
      catch (Exception ex)
      {
         // A short value or a non-numeric period is logged and the method returns null.
         Util_Logger.error(logger, "Error processing data transform for " + pValues[pColumnIndex]
            + ": " + ex.getMessage(), ex);
      }
      
      return (lResult);
   }
}
