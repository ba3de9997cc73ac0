package au.com.dorrodor.Common.XML;

import com.thoughtworks.xstream.XStream;

/**
 * XML (de)serialisation helpers.
 */
public class XmlUtilities
{
  private XmlUtilities()
  {
    // Static helpers only
  }

  /**
   * A new XStream converter that may read the application's own types as well as the standard
   * types XStream allows by default, and skips elements that name no field.
   */
  public static XStream getConverter()
  {
    // A new instance per call, so a caller's aliases or settings never reach other callers.
    XStream converter = new XStream();
    // ** covers these packages and all their sub-packages. Other types outside the defaults are
    // refused when read.
    converter.allowTypesByWildcard(new String[] {"au.com.dorrodor.**", "au.com.dranedex.**"});
    // an application's XML configuration is also read as the base AppConfiguration, which passes
    // over the sections of that application
    converter.ignoreUnknownElements();
    return converter;
  }
}
