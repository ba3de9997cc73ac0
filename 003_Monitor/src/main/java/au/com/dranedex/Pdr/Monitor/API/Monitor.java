package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Common.Monitor.pdrLoggerRec;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * Container class for monitor log data returned from web API.
 */
@SuppressWarnings("unused")
@XStreamAlias("monitor")
class Monitor 
{
  /**
   * Serialised as the list of log records under "monitor".
   */
  public List<pdrLoggerRec> logs;
} // End of Monitor class
