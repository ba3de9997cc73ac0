package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;

import java.util.Arrays;
import java.util.List;

/**
 * String parameter validator
 */
public class WebParamValidatorTypeString implements WebParamValidatorTypeInt
{
	@Override
	public List<String> getTypes()
	{
		return Arrays.asList("java.lang.String");
	}

	@Override
	public Object validate(String theValue, WebParamValidationConfig vc) throws WebParamException, IllegalArgumentException
	{
		Object stringParam = null;
		
		// Every string parameter needs an explicit setting. NONE falls through to the
		// IllegalArgumentException at the end.
		if (vc.getValidatorParam() == WebParamValidationEnum.STR_FILEMASK)
		{
			// check that the filemask is only comprised of a-z, A-Z, 0-9, *, -, _
			if (theValue.matches("^[a-zA-Z0-9_\\-*]*$"))
			{
				stringParam = theValue;
			}
			else
			{
				throw new WebParamException ("Invalid filemask parameter [" + vc.getSource() + "] with value [" + theValue + "], aborting request");
			}
		}
		else if (vc.getValidatorParam() == WebParamValidationEnum.STR_FILENAME)
		{
			// check that the filename is only comprised of a-z, A-Z, 0-9, -, _, #, ~. 
			if (theValue.matches("^[a-zA-Z0-9_#~\\-.]*$"))
			{
				stringParam = theValue;
			}
			else
			{
				throw new WebParamException ("Invalid filemask parameter [" + vc.getSource() + "] with value [" + theValue + "], aborting request");
			}
		}
		else if (vc.getValidatorParam() == WebParamValidationEnum.STR_COMMA_DELIMITED_LIST)
		{
			// check that the list is only comprised of a-z, A-Z, 0-9, -, _ and commas
			if (theValue.matches("^[a-zA-Z0-9_\\-,]*$"))
			{
				stringParam = theValue;
			}
			else
			{
				throw new WebParamException ("Invalid parameter [" + vc.getSource() + "] with value [" + theValue + "], aborting request");
			}
		}
		else if (vc.getValidatorParam() == WebParamValidationEnum.STR_OBJECT_ID)
		{
			// check that the string is an Object ID, only comprised of a-z, A-Z, 0-9, -, _
			if (theValue.matches("^[a-zA-Z0-9_\\-]*$"))
			{
				stringParam = theValue;
			}
			else
			{
				throw new WebParamException ("Invalid parameter [" + vc.getSource() + "] with value [" + theValue + "], aborting request");
			}
		}
		else if (vc.getValidatorParam() == WebParamValidationEnum.STR_HEX_KEY)
		{
			// check that the string is non empty and only comprised of a-f, A-F, 0-9
			if (theValue.matches("^[0-9a-fA-F]+$"))
			{
				stringParam = theValue;
			}
			else
			{
				throw new WebParamException ("Invalid hex key parameter [" + vc.getSource() + "] with value [" + theValue + "], aborting request");
			}
		}
		else if (vc.getValidatorParam() == WebParamValidationEnum.STR_CUSTOM)
		{
			if(Util.isBlank(vc.getRegex()))
			{
				throw new IllegalArgumentException("Missing regex specification for parameter [" + vc.getSource() + "], aborting request");
			}
			
			// String.matches needs the whole value to match, so the regex "b" rejects "abc"
			// without explicit anchors.
			if (theValue.matches(vc.getRegex()))
			{
				stringParam = theValue;
			}
			else
			{
				throw new WebParamException("Invalid parameter [" + vc.getSource() + "] with value [" + theValue + "], aborting request");
			}
		}
		else if (vc.getValidatorParam() == WebParamValidationEnum.PASSTHROUGH)
		{
			// The value is returned as given, null included.
			stringParam = theValue;
		}
		else
		{
			throw new IllegalArgumentException("Unsupported validator [" + vc.getValidatorParam().name() + "] for String parameter [" + theValue + "] with value [" + theValue + "], aborting request"); 
		}
		
		return stringParam;
	}
}
