/*
 * Converts a request value to a Double that must be greater than zero; POSITIVE is the only
 * validation type this validator accepts.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;

import java.util.Arrays;
import java.util.List;

/**
 * Decimal parameter validator automatically invoked for Double parameters
 */
public class WebParamValidatorTypeDecimal implements WebParamValidatorTypeInt
{
	@Override
	public List<String> getTypes()
	{
		return Arrays.asList("double", "java.lang.Double");
	}

	@Override
	public Object validate(String theValue, WebParamValidationConfig vc) throws WebParamException
	{
		Object decimalParam = null;
		
		// Util.isDouble screens the text so that Double.valueOf only sees values it accepted; any
		// other text becomes a WebParamException that names the source.
		if (Util.isDouble(theValue))
		{
			Double d = Double.valueOf(theValue);
			
			if (vc.getValidatorParam() == WebParamValidationEnum.POSITIVE)
			{
				// Zero counts as invalid: "0" and "-1.5" throw, while "0.01" is returned as a
				// Double.
				if (d <= 0)
				{
					throw new WebParamException("Invalid parameter [" + vc.getName() + "] with value [" + theValue + "] must be > 0, aborting request");
				}
				
				decimalParam = d;
			}
			else
			{
				throw new IllegalArgumentException("Unsupported validator [" + vc.getValidatorParam().name() + "] for decimal parameter [" + theValue + "], aborting request"); 
			}
		}
		else
		{
			throw new WebParamException("Invalid parameter [" + vc.getSource() + "] with value [" + theValue + "], aborting request");
		}
		
		return decimalParam;
	}
}
