/*
 * Parses a request value into a java.util.Date, picking the pattern from the config's validation
 * type: DATE expects day/month/year, and DATETIME adds hours, minutes and seconds. A
 * ParseException from Util.strToDate is turned into a WebParamException that names the source
 * parameter.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Date parameter validator automatically invoked for annotated date parameters
 */
public class WebParamValidatorTypeDate implements WebParamValidatorTypeInt
{
	@Override
	public List<String> getTypes()
	{
		return Arrays.asList("java.util.Date");
	}

	@Override
	public Object validate(String theValue, WebParamValidationConfig vc) throws WebParamException, IllegalArgumentException
	{
		Date dateParam = null;
		
		try
		{
			if (vc.getValidatorParam() == WebParamValidationEnum.DATE)
			{
				dateParam = Util.strToDate(theValue, "dd/MM/yyyy");
			}
			else if (vc.getValidatorParam() == WebParamValidationEnum.DATETIME)
			{
				dateParam = Util.strToDate(theValue, "dd/MM/yyyy HH:mm:ss");
			}
			else
			{
				// The ParseException handler below does not catch this IllegalArgumentException,
				// so it reaches the caller unchanged.
				throw new IllegalArgumentException("Unsupported validator [" + vc.getValidatorParam().name() + "] for date parameter [" + theValue + "], aborting request"); 
			}
		}
		catch (ParseException e)
		{
			throw new WebParamException("Invalid date parameter [" + vc.getSource() + "] with value [" + theValue + "], aborting request");
		}
		
		return (dateParam);
	}
}
