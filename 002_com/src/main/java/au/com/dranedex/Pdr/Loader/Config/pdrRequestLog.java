/*
 * Public fields for one request's id, file name, type, date, status, status date and error
 * message.
 */
package au.com.dranedex.Pdr.Loader.Config;

import java.util.Date;

public class pdrRequestLog {
	public long pdrRequestId;
	public String Filename;
	public String RequestType;
	public Date RequestDate;
	public String Status;
	public Date StatusDate;
	public String ErrorMessage;
}
