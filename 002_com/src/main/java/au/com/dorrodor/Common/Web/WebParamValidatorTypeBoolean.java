/*
 * Converts a request value to a Boolean when the config asks for BOOLEAN validation, matching
 * Y/True/1 and N/False/0 in any letter case.
 */
package au.com.dorrodor.Common.Web;

import java.util.Arrays;
import java.util.List;

/**
 * Boolean parameter validator automatically invoked for Boolean parameters
 */
public class WebParamValidatorTypeBoolean implements WebParamValidatorTypeInt
{
	@Override
	public List<String> getTypes()
	{
		return Arrays.asList("boolean", "java.lang.Boolean");
	}

	@Override
	public Object validate(String theValue, WebParamValidationConfig vc) throws WebParamException
	{
		Object regexMatch = null;
		
		if (vc.getValidatorParam() == WebParamValidationEnum.BOOLEAN)
		{
			// A missing value is read as false rather than treated as an error; "yes", by
			// contrast, falls through to the WebParamException below.
			if (theValue == null)
			{
				regexMatch = false;
			}
			else if (theValue.equalsIgnoreCase("Y") || theValue.equalsIgnoreCase("True") || theValue.equalsIgnoreCase("1"))
			{
				regexMatch = true;
			}
			else if (theValue.equalsIgnoreCase("N") || theValue.equalsIgnoreCase("False") || theValue.equalsIgnoreCase("0"))
			{
				regexMatch = false;
			}
			else
			{
				throw new WebParamException("Invalid boolean parameter [" + vc.getName() + "] with value [" + theValue + "], aborting request");
			}
		}
		else
		{
			// A wrong validation type is a setup fault and raises IllegalArgumentException, which
			// is kept apart from the WebParamException used for bad request values.
			throw new IllegalArgumentException("Unsupported validator [" + vc.getValidatorParam().name() + "] for boolean parameter [" + theValue + "], aborting request"); 
		}
		
		return regexMatch;
	}
}
