/*
 * Reads one named value from a request parameter map and turns it into a typed, validated object.
 * getParam picks the raw string, using the config's default when the value is blank, and
 * validateParam then enforces the mandatory flag and passes non-blank values to a validator.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebParameterHelper {
	private static Logger logger = LoggerFactory.getLogger(WebParameterHelper.class);

	@SuppressWarnings("unchecked")
	public static <T> T getParam(Map<String, String> Params, WebParamValidationConfig vc, Class<T> type)
			throws WebParamException {
		// The type is stored on the config first because validateParam looks up a validator by
		// this type's name when the config has none.
		vc.setType(type);
		String theValue = Params.get(vc.getName());
		// With a blank default the value becomes null, so only the mandatory check can reject it.
		if (Util.isBlank(theValue)) {
			if (!Util.isBlank(vc.getDefaultValue())) {
				theValue = vc.getDefaultValue();
			} else {
				theValue = null;
			}
		}
		return (T) validateParam(theValue, vc);
	}

	public static Object validateParam(String theValue, WebParamValidationConfig vc) throws WebParamException {
		Object aReturn = null;

		Util_Logger.debug(logger, "Validating parameter [" + vc.getName() + "] with source [" + vc.getSource()
				+ "], type [" + vc.getType().getName() + "], validator [" + vc.getValidatorParam().name()
				+ "], mandatory [" + vc.isMandatory() + "] with value [" + theValue + "]");

		// Blank optional values skip validation and come back as null.
		if (Util.isBlank(theValue)) {
			if (vc.isMandatory()) {
				throw new WebParamException(
						"Missing mandatory parameter [" + vc.getSource() + "], aborting request");
			}
		} else {

			WebParamValidatorTypeFactory f = WebParamValidatorTypeFactory.getInstance();
			WebParamValidatorTypeInt validator = null;
			try {
				// A validator set on the config wins over the factory lookup by type name; an
				// exception from either lookup is replaced by a WebParamException naming the
				// parameter.
				validator = vc.getValidator();
				if (validator == null) {
					validator = f.getValidator(vc.getType().getName());
				}
			} catch (Exception e) {
				throw new WebParamException(
						"Unable to extract parameter validator [" + vc.getName() + "], aborting request");
			}

			if (validator != null) {
				aReturn = validator.validate(theValue, vc);
			} else {
				throw new WebParamException("Parameter validator for type [" + vc.getType().getName()
						+ "] is not supported, aborting request");
			}
		}

		return aReturn;
	}

}
