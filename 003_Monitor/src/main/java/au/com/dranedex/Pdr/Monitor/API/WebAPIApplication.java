package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Util.AuthorisationActionEnum;
import au.com.dranedex.Util.JsonUtilities;
import au.com.dranedex.Util.WebContent;
import au.com.dranedex.Util.WebGET;
import au.com.dranedex.Util.WebPath;

/**
 * The system and application path segments are passed to getStatus in order.
 */
@WebPath("/api/system/${system}/${application}")
public class WebAPIApplication 
{
  
  /**
   * Retrieves list of instances for application.
   */
  @WebGET(AuthContext="system",Action=AuthorisationActionEnum.READ)
  @WebContent({WebContent.MediaType.APPLICATION_JSON})
  public String getStatus(String system, String application)
  throws Exception
  {
    Object retVal = null;
    pdrMonitorConfigManager configManager = pdrMonitorConfigManager.getInstance();
    
    // Retrieve list of instances.
    return JsonUtilities.listToJson(configManager.getInstances(system, application));
  }
}
