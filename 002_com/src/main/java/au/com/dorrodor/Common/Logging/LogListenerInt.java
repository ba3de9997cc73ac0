/*
 * Receives each warning and error message that Util_Logger logs, after it logs them.
 */
package au.com.dorrodor.Common.Logging;

public interface LogListenerInt {
	/**
	 * Util_Logger calls this just before it throws, but skips it when rethrowing an
	 * ApplicationException.
	 */
	public void error(String theMessage);
	public void warning(String theMessage);
}
