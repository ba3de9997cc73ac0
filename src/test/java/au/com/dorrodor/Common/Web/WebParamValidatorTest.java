/*
 * Checks the validators that check and convert one named parameter value: string validators that
 * accept only certain characters, a custom regex, numeric, date and boolean conversion, and how a
 * blank value falls back to a default or fails when mandatory.
 */
package au.com.dorrodor.Common.Web;

import static au.com.dorrodor.Common.Web.WebParamValidationEnum.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The parameter validators that every web API method parameter goes through.
 */
class WebParamValidatorTest {

    private static WebParamValidationConfig cfg(Class<?> theType, WebParamValidationEnum theValidator) {
        // Every config is for a parameter named p, the name that getParam looks up in the map.
        return new WebParamValidationConfig("p", theType).setValidatorParam(theValidator);
    }

    private static Object check(String theValue, WebParamValidationConfig vc) throws WebParamException {
        return WebParameterHelper.validateParam(theValue, vc);
    }

    @Test
    void stringValidatorsAcceptOnlyTheirCharacters() throws Exception {
        // Each row holds a validator name, a value it returns unchanged and a value it refuses.
        String[][] cases = {
            // validator, accepted, refused
            {"STR_FILEMASK", "abc*_-1", "a/b"},
            {"STR_FILENAME", "f-1_#~.lis", "../x"},
            {"STR_COMMA_DELIMITED_LIST", "Path,Method", "Path;Method"},
            {"STR_OBJECT_ID", "ab-1_2", "a.b"},
            {"STR_HEX_KEY", "1A8e570D", "1A8G"},
        };
        for (String[] c : cases) {
            WebParamValidationConfig vc = cfg(String.class, WebParamValidationEnum.valueOf(c[0]));
            assertEquals(c[1], check(c[1], vc), c[0]);
            assertThrows(WebParamException.class, () -> check(c[2], vc), c[0]);
        }

        WebParamValidationConfig custom = new WebParamValidationConfig("p", String.class).setRegex("[0-9]{3}");
        // Setting a regex switches the validator to STR_CUSTOM, and the value must fit the
        // pattern, so two digits fail.
        assertEquals(STR_CUSTOM, custom.getValidatorParam());
        assertEquals("123", check("123", custom));
        assertThrows(WebParamException.class, () -> check("12", custom));

        // PASSTHROUGH returns the text as given.
        assertEquals("a/b;c", check("a/b;c", cfg(String.class, PASSTHROUGH)));
        // a String parameter without a validator is a programming error, refused at start up
        assertThrows(IllegalArgumentException.class, () -> check("a", cfg(String.class, NONE)));
    }

    @Test
    void numberDateAndBooleanValidators() throws Exception {
        // POSITIVE serves boxed and primitive int and double, refusing zero, negatives and
        // non-numbers.
        assertEquals(5, check("5", cfg(Integer.class, POSITIVE)));
        assertThrows(WebParamException.class, () -> check("0", cfg(int.class, POSITIVE)));
        assertThrows(WebParamException.class, () -> check("x", cfg(Integer.class, POSITIVE)));
        assertEquals(2.5, check("2.5", cfg(Double.class, POSITIVE)));
        assertThrows(WebParamException.class, () -> check("-1", cfg(double.class, POSITIVE)));

        Date d = (Date) check("31/12/2024", cfg(Date.class, DATE));
        // Date.getYear counts from 1900, so 124 is 2024; DATE reads dd/MM/yyyy and DATETIME adds
        // HH:mm:ss.
        assertEquals(124, d.getYear());
        assertEquals(30, ((Date) check("01/01/2025 10:20:30", cfg(Date.class, DATETIME))).getSeconds());
        assertThrows(WebParamException.class, () -> check("2024-12-31", cfg(Date.class, DATE)));

        // Y reads as true and 0 as false, and maybe is refused.
        assertEquals(true, check("Y", cfg(Boolean.class, BOOLEAN)));
        assertEquals(false, check("0", cfg(boolean.class, BOOLEAN)));
        assertThrows(WebParamException.class, () -> check("maybe", cfg(Boolean.class, BOOLEAN)));
    }

    @Test
    void blankValuesUseTheDefaultOrFailWhenMandatory() throws Exception {
        Map<String, String> params = new HashMap<>();
        // A single space counts as blank, not as a value.
        params.put("p", " ");

        WebParamValidationConfig vc = cfg(Integer.class, POSITIVE).setDefaultValue("7");
        // The default string 7 goes through the same conversion, giving the Integer 7; with no
        // default the result is null.
        assertEquals(7, WebParameterHelper.getParam(params, vc, Integer.class));
        assertNull(WebParameterHelper.getParam(params, cfg(Integer.class, POSITIVE), Integer.class));

        WebParamValidationConfig mandatory = cfg(Integer.class, POSITIVE).setMandatory(true);
        WebParamException e = assertThrows(WebParamException.class, () -> WebParameterHelper.getParam(params, mandatory, Integer.class));
        assertTrue(e.getMessage().contains("Missing mandatory parameter [p]"));
    }
}
