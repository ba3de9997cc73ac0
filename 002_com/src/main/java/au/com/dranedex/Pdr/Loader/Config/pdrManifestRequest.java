package au.com.dranedex.Pdr.Loader.Config;

import java.util.Date;

/**
 * One row of PDR_MANIFEST_REQUEST: a manifest request of a market and the period it covers.
 * Plain record with public fields and no checks, like pdrRequestLog.
 */
public class pdrManifestRequest {
	public String Market;
	/**
	 * A primitive, so an absent id reads as 0 rather than null.
	 */
	public long pdrRequestId;
	public String Status;
	public Date StatusDate;
	public Date ManifestStartDatetime;
	public Date ManifestEndDatetime;
	public String ErrorMessage;
}
