/*
 * Extends the shared performance query parameters with data-interchange settings: two instance
 * names, a delta flag and an SLA threshold, read after the base constructor has parsed the common
 * ones. A static lookup maps a sender ID to its performance SLA configuration held by the config
 * manager singleton, dropping a _LEGACY suffix first.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorDataInterchangePerfSLA;
import au.com.dorrodor.Common.Java.Util;

import java.util.Map;

public class PerformanceHelperDataInterchange extends PerformanceHelper
{

  public String pdrBatcherInstance;
  public String pdrLoaderInstance;
  public boolean deltaData;
  public double SLAThreshold;
  
  public PerformanceHelperDataInterchange(Map<String,String> queryParams)
  throws Exception
  {
    super(queryParams);
    // When queryParams is null, SLAThreshold stays 0.0 rather than the 0.8 default, and deltaData
    // stays false.
    if (queryParams != null)
    {
      this.pdrBatcherInstance = queryParams.get("pdrBatcher");
      this.pdrLoaderInstance = queryParams.get("pdrLoader");
      String values = queryParams.get("values");
      if (!Util.isBlank(values))
      {
        // Any other value leaves deltaData false.
        this.deltaData = values.equalsIgnoreCase("delta");
      }
      String slaThresholdStr = queryParams.get("slaThreshold");
      if (!Util.isBlank(slaThresholdStr))
      {
        // A non-numeric value makes Double.valueOf throw, failing construction.
        this.SLAThreshold = Double.valueOf(slaThresholdStr);
      }
      else
      {
        this.SLAThreshold = 0.8; // Default to 80%.
      }
    }  
  } // End of constructor
  
  /**
   * Returns performance config for passed Sender ID.
   */
  protected static pdrMonitorDataInterchangePerfSLA getPerformanceConf(String senderID)
  {
    pdrMonitorDataInterchangePerfSLA perfConfig = null;
    if (!Util.isBlank(senderID))
    {
      String lookupSenderID = senderID;
      if (lookupSenderID.endsWith("_LEGACY"))
      {
        // Seven is the length of _LEGACY, so ABC_LEGACY is looked up as ABC.
        lookupSenderID = lookupSenderID.substring(0, lookupSenderID.length() - 7);
      }
      perfConfig = pdrMonitorConfigManager.getInstance().getPerfConfig(lookupSenderID);
    } // Do we have senderID to lookup?
    // Null when senderID is blank.
    return perfConfig;
  } // End of method to locate configuration for passed sender ID.
  
}
