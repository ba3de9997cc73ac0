package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Common.pdrPerformanceRec;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dranedex.Util.AuthorisationActionEnum;
import au.com.dranedex.Util.DbManager;
import au.com.dranedex.Util.JsonUtilities;
import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.WebContent;
import au.com.dranedex.Util.WebGET;
import au.com.dranedex.Util.WebPath;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

@WebPath(value = "/api/system/${system}/${application}/${instanceId}/performancedetail")
public class WebAPIApplicationPerformanceDetail
{
	public Map<String, String> Params;

	/**
	 * Returns the raw performance records as JSON, either for the requested range or for the
	 * single bucket that was clicked.
	 */
	@WebGET(AuthContext = "system", Action = AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getStatus(String system, String application, String instanceId) throws Exception
	{		
		String res = null;

		// Load up the 'Helper' that understands the parameters we pass through, and will give us a
		// number of standardised fields
		PerformanceHelperApplication helper = new PerformanceHelperApplication(Params);
		
		// Default the dates
		Date startDate = helper.startDateTime;
		Date endDate = helper.endDateTime;
		
		// See if this needs to be overridden
		if (helper.clickDateTime != null)
		{
			// A clicked point marks the end of a bucket, so the range becomes the interval that
			// ends at that time.
			startDate = Util.dateOffset(helper.clickDateTime, -helper.reportingInterval, Calendar.MINUTE);
			endDate = helper.clickDateTime;
		}
		
		// Load up all of the configured sources for this system, application & instance
		List<pdrMonitorSource> sources = pdrMonitorConfigManager.getInstance().getSources(system, application, instanceId);
		
		Connection con = null;
		try
		{
			con = DbManager.getDbConnection();
			
			List<pdrPerformanceRec> rawData = null;
			
			if (helper.aggregatedData)
			{
				getPerfDataAggregate agg = new getPerfDataAggregate();
				rawData = agg.loadData(con, sources, startDate, endDate, helper.reportingInterval, helper.fileIDList);
			}
			else
			{
				getPerfDataRaw draw = new getPerfDataRaw();
				rawData = draw.loadData(con, sources, startDate, endDate, helper.fileIDList, helper.filename);
			}
			
			// Return the data...
			perfDrillDown drillData = new perfDrillDown();
			// The flag is passed through so the client can tell aggregated rows from raw ones.
			drillData.isAggregated = helper.aggregatedData;
			drillData.perfData = rawData;
			
			res = JsonUtilities.toJson(drillData);
		}
		finally
		{
			DbManager.freeDbConnection(con);
		}
		
		return res;
	}

}
