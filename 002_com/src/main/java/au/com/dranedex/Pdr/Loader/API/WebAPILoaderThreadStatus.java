/*
 * Returns the status report of the loader thread whose numeric id matches the path segment,
 * serialised as JSON. An unknown id raises an exception, and a non-numeric id fails when it is
 * parsed.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dranedex.Pdr.Loader.pdrLoaderThread;
import au.com.dranedex.Pdr.Loader.pdrLoaderThreadManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebContent.MediaType;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;

@WebPath(value = "/api/app/threads/${thread}/status")
public class WebAPILoaderThreadStatus
{
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(MediaType.APPLICATION_JSON)
    public String getStatus(@WebParam(source = "thread", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String thread) throws Exception
    {
        String json = null;

        int threadId = Integer.parseInt(thread);
        
        pdrLoaderThread loaderThread = null;
        for (pdrLoaderThread ct : pdrLoaderThreadManager.getInstance().getHandlers())
        {
            if (ct.getId() == threadId)
            {
                loaderThread = ct;
                break;
            }
        }
        if (loaderThread != null)
        {
            json = JsonUtilities.toJson(loaderThread.getStatusReport());
        }
        else
        {
            // This endpoint throws for an unknown thread, whereas the configuration endpoint
            // returns null.
            throw new Exception("Invalid loader thread " + thread);
        }
            
        return json;
    }
}
