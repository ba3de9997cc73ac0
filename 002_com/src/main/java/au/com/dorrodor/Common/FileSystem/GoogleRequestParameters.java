/*
 * Mutable field-only holder describing one storage request; it has no methods, so callers fill and
 * read the fields directly.
 */
package au.com.dorrodor.Common.FileSystem;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;
import java.util.TreeMap;

/** Input parameters for a Google storage request */
@SuppressFBWarnings(
        value = "UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD",
        justification ="Prefer to capture the entire request structure for possible future use")
class GoogleRequestParameters {
	
    public String method;
    public String content_encoding;
    public String content_length;
    public String content_type;
    public String resource;
    /**
     * Both maps start empty and, being TreeMaps, iterate in key order.
     */
    public Map<String,String> headers = new TreeMap<>();
    public Map<String,String> parameters = new TreeMap<>();

}
