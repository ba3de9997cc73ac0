package au.com.dranedex.Pdr.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dranedex.Pdr.Common.Monitor.pdrMonitorManager;

/**
 * ****************************************************************************
 * Implements the web API polled by the pdrMonitor collectors for log records *
 * *
 * @GET /api/monitor/logger **
 ****************************************************************************
 */
@WebPath("/api/monitor/logger")
public class WebAPIMonitorLogger extends WebAPIBaseClass
{
   /**
    * Returns the next batch of warnings and errors as the XML of a pdrMonitorDataSet; the
    * collector acknowledges it through /api/monitor/receipt with its transaction id.
    */
   @WebGET(Action = AuthorisationActionEnum.READ)
   @WebContent(WebContent.MediaType.TEXT_XML)
   public String getLogRecords() throws Exception
   {
      pdrMonitorManager manager = pdrMonitorManager.getInstance();
      // Runs before the records are fetched, so if it throws, no records are returned.
      manager.checkUUID(getUUID());
      return manager.getLatestLogRecs();
   }
}
