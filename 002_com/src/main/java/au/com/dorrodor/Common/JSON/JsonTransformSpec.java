/*
 * Holds one transform rule's settings; fieldset and forEach nest rules of the same type, and via
 * names a value conversion.
 */
package au.com.dorrodor.Common.JSON;

import java.util.List;

public class JsonTransformSpec
{
   public String from;
   public String to;
   public boolean includeParentFields;
   public boolean includeAllFields;
   public boolean uniqueRecords;
   public List<JsonTransformSpec> fieldset;
   public JsonTransformSpecVia via;
   public JsonTransformSpec forEach;
   public String dynamic;
}
