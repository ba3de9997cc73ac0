package au.com.dorrodor.Common.Web;

import java.util.HashMap;
import java.util.Map;

/**
 * Maintain a registry of all known parameter type validators and return to any caller requesting a specific parameter validator
 */
public class WebParamValidatorTypeFactory
{
	private Map<String, WebParamValidatorTypeInt> itsValidators;

	/**
	 * Private class constructor
	 */
	private WebParamValidatorTypeFactory()
	{
		// initialise the validator registry and register all built in validators
		itsValidators = new HashMap<>();

		// register built in validators
		registorValidator(new WebParamValidatorTypeInteger());
		registorValidator(new WebParamValidatorTypeDecimal());
		registorValidator(new WebParamValidatorTypeDate());
		registorValidator(new WebParamValidatorTypeBoolean());
		registorValidator(new WebParamValidatorTypeString());
	}
	
	/**
	 * Holder class: the instance is created on the first getInstance call, and JVM class
	 * initialisation makes that creation thread-safe.
	 */
	private static class SingletonHolder
	{
		private static WebParamValidatorTypeFactory instance = new WebParamValidatorTypeFactory();
	}
	
	public static WebParamValidatorTypeFactory getInstance()
	{
		return SingletonHolder.instance;        
	}

	public void registorValidator(WebParamValidatorTypeInt theValidator)
	{
		for (String type: theValidator.getTypes())
		{
			// Keys are upper-cased, so lookup ignores case. A later validator registered for the
			// same type replaces the earlier one. A validator whose getTypes returns null cannot
			// be registered, since the loop needs a list.
			itsValidators.put(type.toUpperCase(), theValidator);
		}
	}
	
	/**
	 * Load and return the specific parameter type validator
	 * 
	 * @param theType
	 * @return
	 * @throws Exception
	 */
	public WebParamValidatorTypeInt getValidator(String theType) throws Exception
	{
		// Returns null for an unknown type.
		WebParamValidatorTypeInt iType = itsValidators.get(theType.toUpperCase());
		
		// instantiate the request type validator
		if (iType != null)
		{
			// Each caller gets a fresh instance of the registered class, so no validator state is
			// shared. The registered class needs an accessible no-argument constructor.
			iType = (WebParamValidatorTypeInt) iType.getClass().getDeclaredConstructor().newInstance();
		}
		
		return iType;
	}
}
