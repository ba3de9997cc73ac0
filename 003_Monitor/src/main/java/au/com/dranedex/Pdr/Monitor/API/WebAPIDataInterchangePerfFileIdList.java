/*
 * Returns, as a JSON list, the performance files recorded for the active monitor source that
 * matches the system, application and instance query parameters. Each of the three must be present
 * and non-blank, or the request fails before any lookup.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

import java.util.Map;

@WebPath(value = "/api/data_interchange/performance/files")
public class WebAPIDataInterchangePerfFileIdList
{
	public Map<String, String> Params;

	/**
	 * Throws when Params is null or the value is missing or blank, so callers always receive a
	 * non-blank string.
	 */
	private String getMandatoryParam(String paramName) throws Exception
	{
		String paramValue = null;
		if (Params != null)
		{
			paramValue = Params.get(paramName);
		}
		
		if (Util.isBlank(paramValue))
		{
			throw new Exception("Missing parameter " + paramName);
		}
		
		return paramValue;
	}
	
	@WebGET(Action = AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getStatus() throws Exception
	{
		String res = null;

		String system = getMandatoryParam("system");
		String application = getMandatoryParam("application");
		String instance = getMandatoryParam("instance");

		// Load up all of the configured sources for this system, application & instance
		pdrMonitorConfigManager mgr = pdrMonitorConfigManager.getInstance();

		// Get the ID of the pdr monitor source
		pdrMonitorSource source = mgr.getActiveSource(system, application, instance);
		// The file list is looked up by the source's monitor id, not by the three names.
		res = JsonUtilities.listToJson(mgr.getPerfFile(source.pdr_monitor_id));		
		
		return res;
	}
		
}
