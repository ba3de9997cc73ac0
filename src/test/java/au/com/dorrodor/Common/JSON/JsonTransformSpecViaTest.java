/*
 * Builds transform steps from JSON and checks that each step passes its result to its nested via
 * step, that case lookups map values, and that specs with missing fields or an unknown type are
 * refused.
 */
package au.com.dorrodor.Common.JSON;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JsonTransformSpecViaTest
{
  private JsonTransformSpecVia via(String theJson)
  {
    return JsonUtilities.fromJson(theJson, JsonTransformSpecVia.class);
  }

  @Test
  void dateCaseReplaceAndAppendStepsChain() throws Exception
  {
    // Traced: date reads 2024-01-05 and writes 05/01/2024, replace turns the slashes into
    // 05-01-2024, and append adds " AEST".
    JsonTransformSpecVia spec = via("{type:'date',sourceFormat:'yyyy-MM-dd',format:'dd/MM/yyyy',"
        + "via:{type:'replace',find:'/',with:'-',via:{type:'append',text:' AEST'}}}");
    assertEquals("05-01-2024 AEST", spec.transformSourceValue("2024-01-05", null));

    JsonTransformSpecVia lookup = via("{type:'case',lookup:[{from:'y',to:'true'},{from:'n',to:'false'}]}");
    // Y matches the lowercase from value y, and a value with no lookup entry throws.
    assertEquals("true", lookup.transformSourceValue("Y", null));
    assertThrows(Exception.class, () -> lookup.transformSourceValue("maybe", null));
  }

  @Test
  void incompleteOrUnknownStepsAreRefused()
  {
    // Each spec lacks a field its step needs or names no known type; the spec is built inside the
    // lambda, so a refusal while parsing or while transforming both pass.
    assertThrows(IllegalArgumentException.class, () -> via("{type:'date',format:'dd'}").transformSourceValue("x", null));
    assertThrows(IllegalArgumentException.class, () -> via("{type:'replace',find:'a'}").transformSourceValue("x", null));
    assertThrows(IllegalArgumentException.class, () -> via("{type:'upper'}").transformSourceValue("x", null));
  }
}
