package au.com.dranedex.Pdr.Batcher.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerInt;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerManager;

import java.util.Iterator;

/**
 * Handler for getting batcher thread
 * 
 */
@WebPath("/api/app/threads")
public class WebAPIBatcherThreads
{
	/**
	 * Get the status of threads (return a Json format string)
	 * @return The status of for all threads
	 * @throws Exception For Error
	 */
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getThreadSummaryStatus () throws Exception
    {
        appThreads threads = new appThreads();
        
        // get the threads, iterate building the summary
        Iterator<pdrBatcherHandlerInt> theManagers = pdrBatcherHandlerManager.getInstance().getHandlers().iterator();
        while (theManagers.hasNext())
        {
            pdrBatcherHandlerInt theManager = theManagers.next();
            
            appThread thread = new appThread();
            // Fields are read from the handler's config on every request, so the summary reflects
            // current config.
            thread.Id = theManager.getConfig().ThreadId;
            thread.Name = theManager.getConfig().Name;
            // Description falls back to the thread name when it is blank.
            thread.Description = Util.isBlank(theManager.getConfig().Description, theManager.getConfig().Name);
            thread.Mode = theManager.getConfig().SchedulingMode;
            
            threads.threads.add(thread);
        }
        return JsonUtilities.toJson(threads);
    }
}
