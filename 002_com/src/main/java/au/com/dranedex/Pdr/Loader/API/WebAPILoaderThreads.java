/*
 * Lists every loader thread known to the manager as an id plus a display name, serialised as JSON.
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

@WebPath(value = "/api/app/threads")
public class WebAPILoaderThreads
{
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(MediaType.APPLICATION_JSON)
    public String getStatus() throws Exception
    {
        String json = null;

        appThreadList out = new appThreadList();
        
        for (pdrLoaderThread thread : pdrLoaderThreadManager.getInstance().getHandlers())
        {
            appThread t = new appThread();
            t.Id = thread.getId();
            // The display name is derived only from the id, for example "Thread 3".
            t.Name = "Thread " + thread.getId();

            out.threads.add(t);
        }
        
        json = JsonUtilities.toJson(out);
        
        return json;
    }
}
