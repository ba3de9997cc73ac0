package au.com.dorrodor.Common.Web;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Represents an HTTP web servers response
 */
@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "ContentType is useful meta data to retain even if not used directly right now")
public class WebHttpResponse
{
	/** HTTP return code (i.e. 200) */
	public int ReturnCode;

	/** Content type returned */
	public String ContentType;

	/** Response body (actual return data) */
	public String Body;
}
