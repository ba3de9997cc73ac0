/*
 * Plain data holder with public fields for one manifest record, covering its request ids, status,
 * counts and request limit.
 */
package au.com.dranedex.Pdr.Loader.Recovery;

import java.util.Date;

public class pdrManifestRec {
  public long		EventQueueId;
  public String 	FileId;
  public String		Confidentiality;
  public String		ReportType;
  public String		Filename;
  public long 	    ManifestRequestId;
  public long 	    ArchiveRequestId;
  public String		Status;
  public Date		StatusDate;
  public String		ErrorMessage;
  public String		Market;
  public int		RequestCount;
  public int		RejectionCount;
  public int 		RequestLimit;
}
