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

@WebPath(value = "/api/system/${system}/${application}/${instanceId}/performance")
public class WebAPIApplicationPerformance
{
	public Map<String, String> Params;
	
	/**
	 * Spreads each performance record's job size across fixed reporting-interval windows and
	 * returns the buckets as JSON.
	 */
	@WebGET(AuthContext = "system", Action = AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getStatus(@WebParam(source = "system", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String system, @WebParam(source = "application", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String application, @WebParam(source = "instanceId", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String instanceId) throws Exception
	{
		String res = null;

		// Load up the 'Helper' that understands the parameters we pass through, and will give us a
		// number of standardised fields
		PerformanceHelperApplication helper = new PerformanceHelperApplication(Params);

		// Now we can build up the data sets we want to stuff back
		List<pdrPerformanceRec> data = null;
		
		// Load up all of the configured sources for this system, application & instance
		List<pdrMonitorSource> sources = pdrMonitorConfigManager.getInstance().getSources(system, application, instanceId);
		
		Connection con = null;
		try
		{
			con = DbManager.getDbConnection();

			if (helper.aggregatedData)
			{
				getPerfDataAggregate agg = new getPerfDataAggregate();
				data = agg.loadData(con, sources, helper.startDateTime, helper.endDateTime, helper.reportingInterval, helper.fileIDList);
			}
			else
			{
				getPerfDataRaw draw = new getPerfDataRaw();
				data = draw.loadData(con, sources, helper.startDateTime, helper.endDateTime, helper.fileIDList, helper.filename);
			}

			// Now we process the data into a summary dataset
			List<Date> summaryData = new ArrayList<Date>();
			Map<Date, perfSummaryRec> perfSummary = new HashMap<Date, perfSummaryRec>();
					
			Date currentPeriod = helper.startDateTime;
			// Buckets are keyed by their start time; lookups below depend on the record starts
			// aligning with these keys.
			while (currentPeriod.before(helper.endDateTime))
			{
				perfSummaryRec summaryRec = new perfSummaryRec();
				summaryRec.StartDateTime = currentPeriod;
				currentPeriod = Util.dateOffset(currentPeriod, helper.reportingInterval, Calendar.MINUTE);
				summaryRec.EndDateTime = currentPeriod;
				perfSummary.put(summaryRec.StartDateTime, summaryRec);
				summaryData.add(summaryRec.StartDateTime);
			}

			// Now we have a summary, lets go through all the records
			for (pdrPerformanceRec rec : data)
			{
				// There is a chance that the StartDate will be null,
				// For this situation we will reset it to the EndDate minus whatever the reporting interval is set to
				if (rec.getStartDate() == null)
				{
					Calendar start = Calendar.getInstance();
					start.setTime(rec.getEndDate());
					start.add(Calendar.MINUTE, helper.reportingInterval * -1);
					// A record without a start is treated as lasting exactly one reporting
					// interval before its end.
					rec.setStartDate(start.getTime());
				}
				else
				{
					// A zero-length record would make timespan 0 and divide by zero below, so it
					// is stretched by half a second.
					if (rec.getEndDate().equals(rec.getStartDate()))
					{
						Calendar keepAlive = Calendar.getInstance();						
						keepAlive.setTime(rec.getEndDate());
						keepAlive.add(Calendar.MILLISECOND, 500);							
						rec.setEndDate(keepAlive.getTime());
					}
				}

				long timespan = rec.getEndDate().getTime() - rec.getStartDate().getTime();

				// Now we can work out at what metric period we need to start
				Calendar currentStart = Calendar.getInstance();
				currentStart.setTime(rec.getStartDate());			

				// Aligns to the bucket boundary measured from startDateTime, e.g. 10:47 with a 15 minute
				// interval and a 10:00 start becomes 10:45.
				long intervalMs = helper.reportingInterval * 60000L;
				long bucketIndex = Math.floorDiv(rec.getStartDate().getTime() - helper.startDateTime.getTime(), intervalMs);
				currentStart.setTimeInMillis(helper.startDateTime.getTime() + bucketIndex * intervalMs);

				// Now lets find record the one or more metrics records the job affects
				while (currentStart.getTime().before(rec.getEndDate()))
				{
					// Returns null if the record runs outside the prepared range; such windows are skipped.
					perfSummaryRec sumRec = perfSummary.get(currentStart.getTime());
					if (sumRec == null)
					{
						currentStart.add(Calendar.MINUTE, helper.reportingInterval);
						continue;
					}

					long start = Math.max(sumRec.StartDateTime.getTime(), rec.getStartDate().getTime());
					long end   = Math.min(sumRec.EndDateTime.getTime(), rec.getEndDate().getTime());

					long recTimeSpan = end - start;
				
					// Share of the job size falling within this window
					long timewindowjobsize = Math.round((double) rec.getJobSize() * recTimeSpan / timespan);

					// Job types are upper-cased so that differently cased names merge into a
					// single series.
					perfSeriesRec seriesRec = sumRec.SeriesData.get(rec.getJobType().toUpperCase());
					if (seriesRec == null)
					{
						seriesRec = new perfSeriesRec();
						sumRec.SeriesData.put(rec.getJobType().toUpperCase(), seriesRec);
					}

					seriesRec.PeakJobSize = Math.max(seriesRec.PeakJobSize, timewindowjobsize);
					seriesRec.NoActiveJobs += rec.getNoJobs();
					seriesRec.TotalJobSize += timewindowjobsize;
					seriesRec.AccumulatedDuration += recTimeSpan;
					seriesRec.TimeWeightedJobSummation += timewindowjobsize * recTimeSpan;
					
					currentStart.add(Calendar.MINUTE, helper.reportingInterval);
				}
			}

			perfSummaryReport perfReport = new perfSummaryReport();
			perfReport.StartDateTime = helper.startDateTime;
			perfReport.EndDateTime = helper.endDateTime;
			perfReport.ReportingInterval = helper.reportingInterval;
			perfReport.PerformanceData =  new ArrayList<perfSummaryRec>(perfSummary.values());
			// Sorting by EndDateTime gives the same order as by start, since every bucket has the
			// same width.
			Collections.sort(perfReport.PerformanceData, (perfSummaryRec left, perfSummaryRec right) -> { return left.EndDateTime.compareTo(right.EndDateTime); });

			res = JsonUtilities.toJson(perfReport);
		}
		finally
		{
			DbManager.freeDbConnection(con);
		}
		
		return res;
	}


	
}
