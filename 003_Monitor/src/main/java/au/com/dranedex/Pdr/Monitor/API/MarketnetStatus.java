/*
 * Plain data holder pairing a file ID with its last heartbeat time and status.
 */
package au.com.dranedex.Pdr.Monitor.API;

import java.util.Date;

@SuppressWarnings("unused")
class MarketnetStatus
{
  public String FileId;
  public Date LastHeartbeat;
  public String Status;
}
