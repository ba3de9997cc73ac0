/*
 * Extension that ApplicationManager builds by class name, then calls initialise, start and stop.
 */
package au.com.dorrodor.Common.Application;

public interface ApplicationExtensionInt {
  
  public String name();
  public String version();
  public void initialise() throws Exception;
  public void start();
  public void stop();
  
}
