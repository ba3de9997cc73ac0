package au.com.dorrodor.Common.Web;

/**
 * WebParam validation exception class
 */
public class WebParamException extends Exception
{
	/**
	 * The message should name the parameter and the value that failed.
	 */
	public WebParamException(String message)
	{
		super(message);
	}
}
