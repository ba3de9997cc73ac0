/*
 * Converts one string value by its type setting: date reformatting, case lookup, find-and-replace
 * or appending text. The result is then passed to the nested via, if any, so conversions chain in
 * order. The fields required by the chosen type are checked only when it runs.
 */
package au.com.dorrodor.Common.JSON;

import au.com.dorrodor.Common.Java.Util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.List;
import java.util.Map;

@SuppressFBWarnings(value = "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification = "Population via JSON seralisation")
public class JsonTransformSpecVia
{
   public String type;
   public String sourceFormat;
   public String format;
   public List<JsonTransformSpecViaLookup> lookup;
   public String find;
   public String with;
   public String text;
   public JsonTransformSpecVia via;

   /**
    * The variables map is not read here, only passed down the chain.
    */
   public String transformSourceValue(String theSourceValue, Map<String,Object> variables) throws Exception
   {
      String targetValue = null;
      if (this.type.equalsIgnoreCase("date")) {
         if (this.sourceFormat == null)
            throw new IllegalArgumentException("Missing sourceFormat attribute for date JSON transformation");
         if (this.format == null)
            throw new IllegalArgumentException("Missing format attribute for date JSON transformation");
         Date dt=Util.strToDate(theSourceValue, this.sourceFormat);
         targetValue = Util.dateToStr(dt, this.format);
      } else if (this.type.equalsIgnoreCase("case")) {
         if (this.lookup == null)
            throw new IllegalArgumentException("Missing lookup array for case JSON transformation");
         // Entries are tried in order and the first whose from matches ignoring case wins; an
         // entry with a null from throws only when no earlier entry matched.
         for (JsonTransformSpecViaLookup l : this.lookup) {
            if (l.from == null)
               throw new IllegalArgumentException("Missing from attribute for case JSON transformation");
            if (l.from.equalsIgnoreCase(theSourceValue)) {
               targetValue = l.to;
               break;
            }
         }
         // A source value with no match throws rather than passing through unchanged, and so does
         // a matching entry whose to is null.
         if (targetValue == null)
            throw new Exception("Invalid source value [" + theSourceValue + "] detected in JSON lookup transformation");
      } else if (this.type.equalsIgnoreCase("replace")) {
         if (this.find == null)
            throw new IllegalArgumentException("Missing find attribute for replace JSON transformation");
         if (this.with == null)
            throw new IllegalArgumentException("Missing with attribute for replace JSON transformation");
         targetValue = Util.replaceAll(theSourceValue, this.find, this.with);
      } else if (this.type.equalsIgnoreCase("append")) {
         if (this.text == null)
            throw new IllegalArgumentException("Missing text attribute for append JSON transformation");
         targetValue = theSourceValue + this.text;
      } else
         throw new IllegalArgumentException("Unsupported transform type [" + this.type + "]");
      // Example: replace "-" with "/" chained to append "Z" turns "a-b" into "a/b" and then
      // "a/bZ".
      if (this.via != null)
         targetValue = this.via.transformSourceValue(targetValue, variables);
      return targetValue;
   }
}
