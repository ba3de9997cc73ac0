/*
 * Deserialises a JSON request body into the parameter's configured Java type with
 * JsonUtilities.fromJson, and turns any failure into a WebParamException that repeats the raw
 * body. getTypes returns null, so this validator declares no type names.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON body parameter validator
 */
public class WebParamValidatorTypeJSON implements WebParamValidatorTypeInt
{
	/**
	 * Class logger object
	 */
	private static Logger logger = LoggerFactory.getLogger(WebParamValidatorTypeJSON.class);
	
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
			// The level check skips building the message, which holds the whole body, when debug
			// logging is off.
			if (logger.isDebugEnabled())
			{
				Util_Logger.debug(logger, "Deserialising JSON from: " + theValue);
			}
			
			// The target class comes from vc.getType(), which is set through the two-argument
			// constructor or setType.
			retval = JsonUtilities.fromJson(theValue, vc.getType());
		}
		catch (Exception e)
		{
			throw new WebParamException("Invalid JSON POST with value [" + theValue + "], aborting request");
		}
		
		return (retval);
	}
}
