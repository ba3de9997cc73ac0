/*
 * Turns a form URL-encoded request body into a map of decoded name/value pairs by way of
 * WebHelper.queryStringToMap. getTypes returns null, so this validator declares no type names.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * form url encoded body parameter validator
 */
public class WebParamValidatorTypeFormURLEncoded implements WebParamValidatorTypeInt
{
	/**
	 * Class logger object
	 */
	private static Logger logger = LoggerFactory.getLogger(WebParamValidatorTypeFormURLEncoded.class);
	
	@Override
	public List<String> getTypes()
	{
		return null;
	}

	@Override
	public Object validate(String theValue, WebParamValidationConfig vc) throws WebParamException, IllegalArgumentException
	{
		Object retval = null;
		
		try
		{
			if (logger.isDebugEnabled())
			{
				Util_Logger.debug(logger, "Deserialising FormURLEncoded from: " + theValue);
			}
			
			// A blank body yields an empty map, and a pair without "=" maps to an empty string, so
			// "a=1&b" gives a=1 and b empty. Decoding failures are rethrown below as
			// WebParamException.
			retval = WebHelper.queryStringToMap(theValue);
		}
		catch (Exception e)
		{
			throw new WebParamException("Invalid form URL encoded POST with value [" + theValue + "], aborting request");
		}
		
		return (retval);
	}
	
	/**
	 * Reports true, unlike the integer validator; this validator's result is the Map built from
	 * the body.
	 */
	public boolean returnsCustomType()
	{
		return true;
	}
}
