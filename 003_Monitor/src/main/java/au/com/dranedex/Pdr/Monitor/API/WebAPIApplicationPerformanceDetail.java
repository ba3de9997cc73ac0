/*
 * Returns the performance records behind one chart point as JSON, with a flag saying whether they
 * are raw or aggregated. PerformanceHelperApplication turns Params into the range, interval, file
 * filters and an optional click time. A click narrows the range to the single reporting interval
 * that ends at that time. The chosen loader then reads the records over one pooled connection.
 */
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

@WebPath(value = "/api/system/${system}/${application}/${instanceId}/performancedetail")
public class WebAPIApplicationPerformanceDetail
{
	/**
	 * Query parameters, passed unchanged to PerformanceHelperApplication.
	 */
	public Map<String, String> Params;

	@WebGET(AuthContext = "system", Action = AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getStatus(@WebParam(source = "system", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String system, @WebParam(source = "application", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String application, @WebParam(source = "instanceId", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String instanceId) throws Exception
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
			// A click at 10:15 with a 15 minute interval reads 10:00 to 10:15, the bucket that
			// ends at the clicked point.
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
			
			// Aggregated loading takes the reporting interval; raw loading takes the filename
			// filter instead.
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
			// Lets the caller tell which record shape perfData holds.
			drillData.isAggregated = helper.aggregatedData;
			drillData.perfData = rawData;
			
			res = JsonUtilities.toJson(drillData);
		}
		finally
		{
			// Returned whether loading succeeds or throws.
			DbManager.freeDbConnection(con);
		}
		
		return res;
	}

}
