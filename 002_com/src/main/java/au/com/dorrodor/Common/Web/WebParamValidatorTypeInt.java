package au.com.dorrodor.Common.Web;

import java.util.List;

/**
 * Interface implementation used to define custom request parameter validator
 *
 */
public interface WebParamValidatorTypeInt
{
	/**
	 * Return all known Java data types that this validator supports
	 * 
	 * @return
	 */
	public List<String> getTypes();

	/**
	 * Validate a web request parameter as a custom java data type
	 * 
	 * @param theValue
	 * @param validatorConfig
	 * @return
	 * @throws WebParamException 
	 */
	public Object validate(String theValue, WebParamValidationConfig validatorConfig) throws WebParamException;
}
