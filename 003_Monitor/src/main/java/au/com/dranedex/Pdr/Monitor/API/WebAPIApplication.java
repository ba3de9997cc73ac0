/*
 * Exposes a read-only JSON endpoint listing the configured instances for one system and
 * application, taken from the monitor config manager singleton. Both path segments are mandatory
 * and validated as object IDs through the parameter annotations.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;

@WebPath("/api/system/${system}/${application}")
public class WebAPIApplication 
{
  
  /**
   * Retrieves list of instances for application.
   */
  @WebGET(AuthContext="system",Action=AuthorisationActionEnum.READ)
  @WebContent(WebContent.MediaType.APPLICATION_JSON)
  public String getStatus(@WebParam(source = "system", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String system, @WebParam(source = "application", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String application)
  throws Exception
  {
    Object retVal = null;
    pdrMonitorConfigManager configManager = pdrMonitorConfigManager.getInstance();
    
    // Retrieve list of instances.
    return JsonUtilities.listToJson(configManager.getInstances(system, application));
  }
}
