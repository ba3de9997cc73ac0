package au.com.dranedex.Pdr.Loader.Transforms;

import au.com.dranedex.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transform date+time to sensitivity period of pre-dispatch run
 *
 */
public class pdrFieldTxDateTime2PeriodPDSens extends pdrFieldTxInt
{
	/**
	 * The period is counted back from the PREDISPATCHSEQNO column, so registerColumns must run
	 * before getTransform.
	 */
	private static Logger logger = LoggerFactory.getLogger(pdrFieldTxDateTime2PeriodPDSens.class);
	
	// Column indexes
	private int itsPredispatchSeqNoIdx;

	public pdrFieldTxDateTime2PeriodPDSens()
	{
	}

	/**
	 * Register required columns
	 * @param conn
	 * @param itsFieldMappings
	 * @param itsTableColumns
	 */
	public void registerColumns(Connection conn, List<pdrReportRecordMapping> itsFieldMappings, String[] itsTableColumns)
	{
		// Stays -1 when no table column matches; getTransform then throws on index -1, logs it and
		// returns null.
		itsPredispatchSeqNoIdx = -1;
		// Record prdseqno index
		for(int i=0;i<itsTableColumns.length;i++)
		{
			// The last matching column wins if the name appears more than once.
			if(itsTableColumns[i].equalsIgnoreCase("PREDISPATCHSEQNO")) itsPredispatchSeqNoIdx = i;
		}
	}

	/**
	 * Get transform
	 */
	public String getTransform(int colIdx, String[] fileColumns, String itsFileName, Connection conn, DbHandler itsDatabase, pdrLoaderTask itsTask)
	  throws ApplicationException
	{
		// Stays null on any parse failure; the error is logged, not thrown.
		String itsValue = null;
		// Worked example: a run of 12:00 and a row date of 10:30 give 90 minutes, 90/30 = 3, plus
		// 1 = period 4. Dates after the run give zero or negative counts, and integer division
		// truncates toward zero.
		try
		{
			// Convert date column
			Date itsDate = Util.strToDate(fileColumns[colIdx], itsDatabase.getJavaDateFormat());
			// Convert prdseqno column
			LocalDateTime itsPrdSeqNo = LocalDateTime.ofInstant(Util.strToDate(fileColumns[itsPredispatchSeqNoIdx], itsDatabase.getJavaDateFormat()).toInstant(), ZoneId.systemDefault());
			// Get date column as converted
			LocalDateTime itsThisDate = LocalDateTime.ofInstant(itsDate.toInstant(), ZoneId.systemDefault());
			// Get duration in 30-minute chunks from start
			long itsPeriod = (Duration.between(itsThisDate, itsPrdSeqNo).toMinutes())/30L;
			// Do this as '1' is start of period
			itsPeriod = itsPeriod + 1L;
			// Store period
			itsValue = Long.toString(itsPeriod);			
		}
		catch(Exception e)
		{
		    // colIdx must be valid, or building this message will throw out of the catch block
		    // itself.
		    Util_Logger.error(logger, "Error processing data transform for "+fileColumns[colIdx]+": "+e.getMessage(), e);
		}
		return itsValue;
	}
}
