/*
 * Serves the monitored-system configuration on one web path. A GET returns every system held by
 * the config manager singleton as a JSON list. An admin-only POST parses a JSON body into a
 * pdrMonitorSystem and saves it through the same manager. A blank body throws. Parse and save
 * failures come back as plain text instead.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSystem;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;

@WebPath("/api/system/config")
public class WebAPISystemConfig {	
	
	@WebGET(Action=AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getStatus() throws Exception {
		String response = null;
		
		response = JsonUtilities.listToJson(pdrMonitorConfigManager.getInstance().getSystems());

		return response;
	}
	
	@WebPOST(AdminAccessOnly = true, Action=AuthorisationActionEnum.WRITE)
	@WebContent(WebContent.MediaType.TEXT_PLAIN)
    public String createSystem(@WebParam(source = "_body", mandatory = true, validatorParam = WebParamValidationEnum.PASSTHROUGH) String data) throws Exception {
		String response;
		
    	if (Util.isBlank(data)) {
    		throw new Exception("Detected empty POST data");
    	}
    	
    	pdrMonitorSystem item = null;
		try {
			item = JsonUtilities.fromJson(data, pdrMonitorSystem.class);
			pdrMonitorConfigManager.getInstance().saveSystem(item);
			response = "Successfully saved system [" + item.System_Id + "]";
		}
		catch (Exception e) {
			response = "Failed to save system: " + e.getMessage();
		}
		
		return response;
	}
}
