package au.com.dorrodor.Common.Application;

import java.util.Properties;

/**
 * The properties type of the application's settings and key files.
 */
public class XProperties extends Properties
{
  private static final long serialVersionUID = 1L;
}
