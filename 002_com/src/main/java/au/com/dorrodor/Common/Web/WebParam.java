package au.com.dorrodor.Common.Web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Java annotation for rest api input parameters.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface WebParam
{
	/**
	 * Request parameter source, leave blank to assign the same name as the annotated parameter
	 *
	 * @return
	 */
	String source() default "";

	/**
	 * Add support for custom type validation, declare the custom validator class
	 *
	 * @return
	 */
	Class validator() default String.class;

	/**
	 * Optionally specify a validator parameter for built in data validation types
	 *
	 * @return
	 */
	WebParamValidationEnum validatorParam() default WebParamValidationEnum.NONE;

	/**
	 * True if parameter is mandatory
	 *
	 * @return
	 */
	boolean mandatory() default false;

	/**
	 * Set to non blank value to set default parameter value
	 *
	 * @return
	 */
	String defaultValue() default "";

	/**
	 * Regex string for custom string validation
	 *
	 * @return
	 */
	String regex() default "";
}
