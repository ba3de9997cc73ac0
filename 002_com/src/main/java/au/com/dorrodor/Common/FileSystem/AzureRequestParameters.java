package au.com.dorrodor.Common.FileSystem;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;
import java.util.TreeMap;

/**
 * Collects the request parts that are read when a request is described; fields that are not set
 * stay null.
 */
@SuppressFBWarnings({"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"})
class AzureRequestParameters
{
  /** The method run. */
  public String method;

  /** The contents of the content_encoding header, if set. */
  public String content_encoding;

  /** The contents of the content_language header, if set. */
  public String content_language;

  /** The content length associated with the request. Usually empty on GET requests. */
  public String content_length;

  /** The hash associated with the request. */
  public String md5;

  /** The type of content, e.g. "application/json" */
  public String content_type;

  /** The legacy date value of the request. */
  public String legacy_date;

  /** The value of the If-Modified-Since header, if set */
  public String if_modified_since ;

  /** The value of the If-Match header, if set */
  public String if_match;

  /** The value of the If-None-Match header, if set */
  public String if_none_match;

  /** The value of the If-Unmodified-Since header, if set */
  public String if_unmodified_since;

  /** A range requested. */
  public String range;

  /** The resource part of the URL. This is usually the container and then filename. */
  public String resource;

  /** Additional request headers */
  public Map<String,String> headers = new TreeMap<String,String>();

  /** The query parameters */
  public Map<String,String> parameters = new TreeMap<String,String>();
}
