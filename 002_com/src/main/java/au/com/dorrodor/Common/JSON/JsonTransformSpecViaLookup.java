/*
 * One case-lookup pair: a source value matched ignoring case, and its replacement.
 */
package au.com.dorrodor.Common.JSON;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings(value = "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification = "Not all request attributes are mandatory")
public class JsonTransformSpecViaLookup
{
   public String from;
   public String to;
}
