package au.com.dranedex.Pdr.Common.Monitor;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

/**
 * One batch of monitor records as it travels from an application to the pdrMonitor collectors,
 * serialised with XStream. The transaction id names the batch; the collector sends it back to
 * acknowledge the batch.
 */
@XStreamAlias(value="monitorDataSet")
public class pdrMonitorDataSet<T>
{
   /**
    * The collector sends this id back to /api/monitor/receipt.
    */
   private String TransactionId;
   /**
    * Starts as an empty list, and no setter replaces it.
    */
   private List<T> MonitorRecs = new ArrayList<T>();

   public String getTransactionId()
   {
      return TransactionId;
   }

   public void setTransactionId(String theTransactionId)
   {
      TransactionId = theTransactionId;
   }

   public List<T> getMonitorRecs()
   {
      return MonitorRecs;
   }

   /**
    * The records are copied into the data set's own list, so a view such as a subList is not
    * serialised as its own class.
    */
   public void addData(List<T> theData)
   {
      MonitorRecs.addAll(theData);
   }
}
