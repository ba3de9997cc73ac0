package au.com.dorrodor.Common.FileSystem;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the request values that are read when a request is described; the fields are public and
 * are filled directly by callers.
 */
@SuppressFBWarnings(value="UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", justification="Prefer to capture the entire request structure for possible future use")
class AWSRequestParameters
{
  /** The method run. */
  public String method;

  /** The contents of the content_encoding header, if set. */
  public String content_encoding;

  /** The content length associated with the request. Usually empty on GET requests. */
  public String content_length;

  /** The type of content, e.g. "application/json" */
  public String content_type;

  /** The resource part of the URL. This is usually the container and then filename. */
  public String resource;

  /** The query parameters */
  public Map<String,String> parameters = new TreeMap<String,String>();
}
