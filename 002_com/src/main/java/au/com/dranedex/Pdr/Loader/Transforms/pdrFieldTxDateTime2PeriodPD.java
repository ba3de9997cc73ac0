package au.com.dranedex.Pdr.Loader.Transforms;

import au.com.dranedex.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transform date+time to trading period of pre-dispatch run
 *
 */
public class pdrFieldTxDateTime2PeriodPD extends pdrFieldTxInt
{
	  /**
	   * One shared instance per transform object, so getTransform is not safe to call from several
	   * threads on the same object.
	   */
	  private static Logger logger = LoggerFactory.getLogger(pdrFieldTxDateTime2PeriodPD.class);

	  // Calendar
	  private GregorianCalendar itsCalendar = new GregorianCalendar(TimeZone.getDefault());
	
	  public pdrFieldTxDateTime2PeriodPD()
	  {
	  }

	  /**
	   * Register required columns - none required for this transform
	   * @param conn
	   * @param itsFieldMappings
	   * @param itsTableColumns
	   */
	  public void registerColumns(Connection conn, List<pdrReportRecordMapping> itsFieldMappings, String[] itsTableColumns)
	  {
		  // None required for this transform
	  }

	  /**
	   * Get transform
	   */
	  public String getTransform(int colIdx, String[] fileColumns, String itsFileName, Connection conn, DbHandler itsDatabase, pdrLoaderTask itsTask)
	    throws ApplicationException
	  {
		  // Stays null when parsing or the period calculation fails; the error is logged and null
		  // is returned instead of throwing.
		  String itsValue = null;
		  // Worked example: 04:30 less 4 hours is 00:30, so the period is 0*2 + 30/30 = 1; 04:00
		  // gives 0, which becomes 48.
		  try
		  {
			// Convert date column
			Date itsDate = Util.strToDate(fileColumns[colIdx], itsDatabase.getJavaDateFormat());
			// Set calendar to start
			itsCalendar.setTime(itsDate);
			// Adjust -4 hours
			itsCalendar.add(Calendar.HOUR, -4);
			// Half-hour periods since 00:00 of the adjusted time
			int itsPeriod = (itsCalendar.get(Calendar.HOUR_OF_DAY) * 2) + (itsCalendar.get(Calendar.MINUTE) / 30);
			// Adjust period to '48' for 00:00
			if (itsPeriod == 0) itsPeriod = 48;
			// Store period
			itsValue = Integer.toString(itsPeriod);
		  }
		  catch(Exception e)
		  {
		    Util_Logger.error(logger, "Error processing data transform for "+fileColumns[colIdx]+": "+e.getMessage(), e);
		  }
		  // Null means the date could not be converted.
		  return itsValue;
	  }
}
