package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSystem;
import au.com.dranedex.Util.AuthorisationActionEnum;
import au.com.dranedex.Util.JsonUtilities;
import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.WebContent;
import au.com.dranedex.Util.WebGET;
import au.com.dranedex.Util.WebPOST;
import au.com.dranedex.Util.WebPath;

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
    public String createSystem(String data) throws Exception {
		String response;
		
    	if (Util.isBlank(data)) {
    		throw new Exception("Detected empty POST data");
    	}
    	
    	pdrMonitorSystem item = null;
		try {
			item = (pdrMonitorSystem)JsonUtilities.fromJson(data, pdrMonitorSystem.class);
			pdrMonitorConfigManager.getInstance().saveSystem(item);
			response = "Successfully saved system [" + item.System_Id + "]";
		}
		catch (Exception e) {
			response = "Failed to save system: " + e.getMessage();
		}
		
		return response;
	}
}
