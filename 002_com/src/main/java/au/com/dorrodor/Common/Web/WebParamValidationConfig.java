/*
 * Holds the validation settings for one request parameter, which each validator reads through its
 * vc argument: the name, the Java type, the request source name, an optional custom validator
 * class, the validation type, whether it is mandatory, a default value and a regex. Every setter
 * except setType returns this, so settings can be chained. setRegex also switches the validation
 * type to STR_CUSTOM when the regex is non-blank, so a later setValidatorParam call overrides that
 * switch.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;

/**
 * Load and return annotated method parameter validation config details
 */
public class WebParamValidationConfig
{
	private String ParamName;
	
	private Class ParamType;
	
	private String source;
	
	private Class validator;
	
	private WebParamValidationEnum validatorParam;
	
	private boolean mandatory;
	
	private String defaultValue;
	
	private String regex;
	
	public WebParamValidationConfig(String paramName)
	{
		this(paramName, null);
	}
	
	public WebParamValidationConfig(String paramName, Class paramType)
	{		
		ParamName = paramName;

		// The source name defaults to the parameter name until setSource changes it.
		source = paramName;
		
		ParamType = paramType;
		
		// The Boolean, Date, Decimal, Integer and String validators all reject NONE with
		// IllegalArgumentException, so a real type must be set before those validators run.
		validatorParam = WebParamValidationEnum.NONE;
		
		mandatory = false;
	}
	
	/**
	 * Getters/setters
	 */
	public String getName()
	{
		return ParamName;
	}
	
	public Class getType()
	{
		return ParamType;
	}
	
	public void setType(Class theType)
	{
		ParamType = theType;
	}
	
	public String getSource()
	{
		return source;
	}
	
	public WebParamValidationConfig setSource(String theSource)
	{
		source = theSource;
		
		return this;
	}
	
	public WebParamValidatorTypeInt getValidator()
	{
		// Builds a new instance on each call through the no-argument constructor. It returns null
		// when no class is set, when the class does not implement WebParamValidatorTypeInt, or
		// when construction fails. For example, the annotation default String.class yields null.
		WebParamValidatorTypeInt validatorInt = null;
		
		// instantiate the custom validator class
		if (validator != null && WebParamValidatorTypeInt.class.isAssignableFrom(validator))
		{
			try
			{
				validatorInt = (WebParamValidatorTypeInt) validator.getDeclaredConstructor().newInstance();
			}
			catch (Exception e)
			{
				// fail silently and return null, defaulting back to standard validation behaviour
			}
		}
		
		return validatorInt;
	}
	
	public WebParamValidationConfig setValidator(Class theValidator)
	{
		validator = theValidator;
		
		return this;
	}
	
	public WebParamValidationEnum getValidatorParam()
	{
		return validatorParam;
	}
	
	public WebParamValidationConfig setValidatorParam(WebParamValidationEnum theValidatorParam)
	{
		validatorParam = theValidatorParam;
		
		return this;
	}
	
	public boolean isMandatory()
	{
		return mandatory;
	}
	
	public WebParamValidationConfig setMandatory(boolean isMandatory)
	{
		mandatory = isMandatory;
		
		return this;
	}
	
	public String getDefaultValue()
	{
		return defaultValue;
	}
	
	public WebParamValidationConfig setDefaultValue(String theDefaultValue)
	{
		defaultValue = theDefaultValue;
		
		return this;
	}
	
	public String getRegex()
	{
		return regex;
	}
	
	public WebParamValidationConfig setRegex(String theRegex)
	{
		regex = theRegex;
		
		// if a regex is set then this forces the validator param
		if (!Util.isBlank(theRegex))
		{
			validatorParam = WebParamValidationEnum.STR_CUSTOM;
		}
		
		return this;
	}
}
