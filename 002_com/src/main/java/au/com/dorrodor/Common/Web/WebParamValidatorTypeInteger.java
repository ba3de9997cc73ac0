/*
 * Converts a request value to an Integer that must be greater than zero; POSITIVE is the only
 * validation type this validator accepts.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;

import java.util.Arrays;
import java.util.List;

/**
 * Integer parameter validator automatically invoked for Integer request parameters
 */
public class WebParamValidatorTypeInteger implements WebParamValidatorTypeInt
{
	@Override
	public List<String> getTypes()
	{
		return Arrays.asList("int", "java.lang.Integer");
	}

	@Override
	public Object validate(String theValue, WebParamValidationConfig vc) throws WebParamException
	{
		Object integerParam = null;
		
		// Util.isInteger is checked before Integer.valueOf, so text it rejects is reported as a
		// WebParamException that names the parameter.
		if (Util.isInteger(theValue))
		{
			Integer i = Integer.valueOf(theValue);
			
			if (vc.getValidatorParam() == WebParamValidationEnum.POSITIVE)
			{
				// Zero and negative numbers are rejected: "0" throws, while "7" returns 7.
				if (i <= 0)
				{
					throw new WebParamException("Invalid parameter [" + vc.getName() + "] with value [" + theValue + "] must be > 0, aborting request");
				}
				
				integerParam = i;
			}
			else
			{
				throw new IllegalArgumentException("Unsupported validator [" + vc.getValidatorParam().name() + "] for integer parameter [" + theValue + "], aborting request"); 
			}
		}
		else
		{
			throw new WebParamException("Invalid parameter [" + vc.getName() + "] with value [" + theValue + "], aborting request");
		}
		
		return integerParam;
	}

	/**
	 * This method is not part of WebParamValidatorTypeInt; it reports false here, while the form
	 * URL-encoded validator reports true.
	 */
	public boolean returnsCustomType()
	{
		return false;
	}
}
