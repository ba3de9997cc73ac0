/*
 * Deserialises an XML request body with the XStream converter from XmlUtilities, after first
 * registering the annotations of the configured parameter type, and turns any failure into a
 * WebParamException. getTypes returns null, so this validator declares no type names.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.XML.XmlUtilities;

import com.thoughtworks.xstream.XStream;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XML body parameter validator
 */
public class WebParamValidatorTypeXML implements WebParamValidatorTypeInt
{
	/**
	 * Class logger object
	 */
	private static Logger logger = LoggerFactory.getLogger(WebParamValidatorTypeXML.class);
	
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
				Util_Logger.debug(logger, "Deserialising XML from: " + theValue);
			}
			XStream converter = XmlUtilities.getConverter();
			// register the annotations of the target parameter type
			if (vc.getType() != null)
			{
				converter.processAnnotations(vc.getType());
			}
			// Unlike the JSON validator, this takes the result's class from the XML content, not
			// from vc.getType().
			retval = converter.fromXML(theValue); 
		}
		catch (Exception e)
		{
			throw new WebParamException("Invalid XML POST with value [" + theValue + "], aborting request");
		}
		
		return (retval);
	}
}
