package au.com.dranedex.Pdr.Batcher.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerInt;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerManager;

import java.util.Iterator;

/**
 * Handler to get the thread status
 */
@WebPath("/api/app/threads/${thread}/status")
public class WebAPIBatcherThreadStatus
{
	/**
	 * Get the status for a given thread
	 * @param theThreadId The thread id
	 * @return The status in json format
	 * @throws Exception For Error on getting the status
	 */
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getThreadStatus (@WebParam(source="thread", mandatory = true, validatorParam = WebParamValidationEnum.POSITIVE) final int theThreadId) throws Exception
    {
        String theReturn = null; // return value
        
        // get the thread config
        
    		pdrBatcherHandlerInt pbhi = null;
	    	// get the threads, iterate looking for this ID
	    	Iterator<pdrBatcherHandlerInt> theManagers = pdrBatcherHandlerManager.getInstance().getHandlers().iterator();
	    	// Linear search by ID; the first handler with a matching ID wins.
	    	while (theManagers.hasNext())
	    	{
	    	    pdrBatcherHandlerInt theManager = theManagers.next();
    	        	if (theManager.getId() == theThreadId)
    	        	{
    	        		pbhi = theManager;
    	        		break;
    	        	}
	    	}
	    
	    	if (pbhi != null)
	    	{
	    		// Unlike the configuration endpoint, an unknown ID throws instead of returning
	    		// null.
	    		theReturn = JsonUtilities.toJson(pbhi.getStatusReport());
	    	}
	    	else
	    		throw new Exception("Invalid batcher thread " + theThreadId);
        
        return theReturn;
    }
}
