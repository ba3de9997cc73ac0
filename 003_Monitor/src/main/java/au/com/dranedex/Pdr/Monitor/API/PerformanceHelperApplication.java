/*
 * Subclass of PerformanceHelper that adds no fields or behaviour of its own; constructing it
 * passes the query parameters straight to the base constructor, which parses them.
 */
package au.com.dranedex.Pdr.Monitor.API;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerformanceHelperApplication extends PerformanceHelper
{
  @SuppressWarnings("unused")
  private static Logger logger = LoggerFactory.getLogger(PerformanceHelperApplication.class);
  
  public PerformanceHelperApplication(Map<String,String> queryParams)
  throws Exception
  {
    super(queryParams);
  }

}
