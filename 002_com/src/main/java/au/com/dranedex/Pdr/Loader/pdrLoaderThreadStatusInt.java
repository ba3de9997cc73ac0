package au.com.dranedex.Pdr.Loader;

/**
 * Lightweight interface that permits getting thread status information.
 **/
public interface pdrLoaderThreadStatusInt {
  /**
   * Reports whether the thread is currently running.
   */
  public boolean getIsRunning();
}
