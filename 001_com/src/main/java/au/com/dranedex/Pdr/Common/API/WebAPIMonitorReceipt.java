package au.com.dranedex.Pdr.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dranedex.Pdr.Common.Monitor.pdrMonitorManager;

/**
 * ****************************************************************************
 * Implements the web API through which the pdrMonitor collectors acknowledge *
 * a batch of records once they are stored *
 * @POST /api/monitor/receipt **
 ****************************************************************************
 */
@WebPath("/api/monitor/receipt")
public class WebAPIMonitorReceipt
{
   /**
    * The body is the transaction id of the batch. The answer is true when its overflow file was
    * removed, false when it had already been acknowledged.
    */
   @WebPOST(Action = AuthorisationActionEnum.WRITE)
   @WebContent(WebContent.MediaType.TEXT_PLAIN)
   public String acknowledgeReceipt(@WebParam(source = "_body", mandatory = true,
                                               validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theTransactionId)
   throws Exception
   {
      // The manager's boolean goes back as the plain text "true" or "false". The body is declared
      // mandatory and must pass the STR_OBJECT_ID validator before this runs.
      return String.valueOf(pdrMonitorManager.getInstance().acknowledgeReceipt(theTransactionId));
   }
}
