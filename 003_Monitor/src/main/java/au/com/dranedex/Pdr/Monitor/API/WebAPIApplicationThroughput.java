package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Common.Monitor.pdrPerformanceRec;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@WebPath(value = "/api/system/${system}/${application}/${instanceId}/throughput")
public class WebAPIApplicationThroughput
{
	public Map<String, String> Params;

	@WebGET(AuthContext = "system", Action = AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getStatus(@WebParam(source = "system", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String system, @WebParam(source = "application", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String application, @WebParam(source = "instanceId", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String instanceId) throws Exception
	{
		String res = null;
		
		// Work out startDate / endDate
		PerformanceHelperApplication helper = new PerformanceHelperApplication(Params);

		// Now we can build up the data sets we want to stuff back
		List<pdrPerformanceRec> data = null;

		// Load up all of the configured sources for this system, application & instance
		List<pdrMonitorSource> sources = pdrMonitorConfigManager.getInstance().getSources(system, application, instanceId);
		
		Connection con = null;
		try
		{
			con = DbManager.getDbConnection();

			getPerfDataRaw draw = new getPerfDataRaw();
			data = draw.loadData(con, sources, helper.startDateTime, helper.endDateTime, helper.fileIDList, helper.filename);

			// Now that we have the data, we'll prepare some storage for providing throughput for each 'period' of which
			// there will be one for every performance record start date/time, and also one for the end date/time
			int ignoredRecords = 0;
			Map<Date, throughputSummaryRec> summary = new HashMap<Date, throughputSummaryRec>();
			List<pdrPerformanceRec> fullRecords = new ArrayList<pdrPerformanceRec>();

			Date lastEndTime = null;
			for (pdrPerformanceRec rec : data)
			{
				// Records lacking either date, a positive size or a positive duration are counted
				// in IgnoredRecords rather than used.
				if (rec.getStartDate() == null || rec.getEndDate() == null)
				{
					ignoredRecords++;
				}
				else
				{
					if (rec.getJobSize() > 0)
					{
						if (rec.getStartDate().before(rec.getEndDate()))
						{
							// Ok, so now create an entry in the map for the start date
							// Plus, if the end data is less than the end date range as provided by the caller, put in a down / steady point
							if (!summary.containsKey(rec.getStartDate()))
							{
								throughputSummaryRec loPoint = new throughputSummaryRec();
								loPoint.StartDateTime = rec.getStartDate();
								summary.put(loPoint.StartDateTime, loPoint);
							}

							// A segment boundary is placed 1 ms after each job end, so a job's end
							// point belongs to the segment it closes.
							Date windowDown = Util.dateOffset(rec.getEndDate(), 1, Calendar.MILLISECOND);
							if (windowDown.before(helper.endDateTime))
							{
								if (!summary.containsKey(windowDown))
								{
									throughputSummaryRec hiPoint = new throughputSummaryRec();
									hiPoint.StartDateTime = windowDown;
									summary.put(hiPoint.StartDateTime, hiPoint);
								}
							}

							// Add this 'full' record to our list
							if (lastEndTime == null)
							{
								lastEndTime = rec.getEndDate();
							}
							else
							{
								if (rec.getEndDate().after(lastEndTime))
								{
									lastEndTime = rec.getEndDate();
								}
							}

							fullRecords.add(rec);
						}
						else
						{
							ignoredRecords++;
						}
					}
					else
					{
						ignoredRecords++;
					}
				}
			}

			// Convert the Map into a list and sort it
			List<throughputSummaryRec> timeframe = new ArrayList<throughputSummaryRec>(summary.values());
			Collections.sort(timeframe, (throughputSummaryRec left, throughputSummaryRec right) -> { return left.StartDateTime.compareTo(right.StartDateTime); });

			// Ok, so now go through and set the timefames date end
			throughputSummaryRec lastrec = null;
			for (throughputSummaryRec rec : timeframe)
			{
				if (lastrec == null)
				{
					// First record in the list
				}
				else
				{
					// Each segment ends 1 ms before the next one starts, so segments never
					// overlap.
					lastrec.EndDateTime = Util.dateOffset(rec.StartDateTime, -1, Calendar.MILLISECOND);
				}
				lastrec = rec;
			}
			if (lastrec != null)
			{
				// lastEndTime is set whenever any segment exists, because segments are only added
				// alongside full records.
				if (lastEndTime.before(helper.endDateTime))
				{
					lastrec.EndDateTime = lastEndTime;
				}
				else
				{
					lastrec.EndDateTime = helper.endDateTime; 
				}
			}

			// Now we have the full list of timeframes and a set of data we can start to populate the Total JobSize
			for (pdrPerformanceRec rec : fullRecords)
			{
				for (throughputSummaryRec tp : timeframe)
				{			
					double timespan = rec.getEndDate().getTime() - rec.getStartDate().getTime();
					// Both spans are treated as inclusive of their end millisecond, so a job
					// running from t to t+999 counts as 1000 ms.
					timespan++;

					long start = Math.max(tp.StartDateTime.getTime(), rec.getStartDate().getTime());
					long end   = Math.min(tp.EndDateTime.getTime(), rec.getEndDate().getTime());

					long recTimeSpan = end - start;
					recTimeSpan++;
					if (recTimeSpan > 0)
					{
						// The job's size is shared out by overlap: a 2000 ms job with 500 ms in
						// this segment contributes 25 percent.
						double factoredSize1 = (double) rec.getJobSize() * recTimeSpan / timespan;
						tp.TotalJobSize += factoredSize1;
						tp.NoActiveJobs++;
					}
				}
			}

			// Now that we have the factored file sizes, we can calc the throughput
			double currentSize = 0;
			for (throughputSummaryRec tp : timeframe)
			{
				if (tp.TotalJobSize > 0)
				{
					double windowSize = (tp.EndDateTime.getTime() - tp.StartDateTime.getTime()) + 1;
					// Converted to seconds, so the result is size per second.
					windowSize = windowSize / 1000;

					double throughput = tp.TotalJobSize / windowSize;

					// Set these values into the record
					tp.ThroughPut = throughput;
					currentSize += tp.TotalJobSize;
				}

				// The running total is also written for segments with no job size, so the
				// cumulative series stays flat across gaps.
				tp.CumulativeJobSize = currentSize;
			}

			// Now transfer over a summary package
			throughputSummaryReport report = new throughputSummaryReport();
			report.StartDateTime = helper.startDateTime;
			report.EndDateTime = helper.endDateTime;
			report.IgnoredRecords = ignoredRecords;
			report.ThroughputData = timeframe;
			
			res = JsonUtilities.toJson(report);
		}
		finally
		{
			DbManager.freeDbConnection(con);
		}
		
		return res;
	}


}
