/*
 * Checked exception that carries, besides its message, a log ID, a debug level and stack-trace
 * text as plain strings, set by the four-argument constructor or by the setters.
 */
package au.com.dorrodor.Common.Application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to hold any Application Exceptions. Provides access to LogID, debug
 * level and stack trace details.
 */
public class ApplicationException extends Exception {
	private static Logger logger = LoggerFactory
			.getLogger(ApplicationException.class);
	private String logID;
	private String debugLevel;
	private String stackTrace;

	/**
	 * Leaves log ID, debug level and stack trace null.
	 */
	public ApplicationException(String theException) {
		super(theException);
	}

	public ApplicationException(String theLogID, String theException, String theDebugLevel, String theStackTrace) {
		super(theException);
    logID = theLogID;
    debugLevel = theDebugLevel;
    stackTrace = theStackTrace;
	}

	public void setLogID(String theLogID) {
		logID = theLogID;
	}

	public String getLogID() {
		return logID;
	}

	public void setDebugLevel(String theLoggingLevel) {
		debugLevel = theLoggingLevel;
	}

	public String getDebugLevel() {
		return debugLevel;
	}

	/**
	 * Stores text only; the Throwable trace from getStackTrace is unchanged.
	 */
	public void setExceptionStackTrace(String theStackTrace) {
		stackTrace = theStackTrace;
	}

	public String getExceptionStackTrace() {
		return stackTrace;
	}
}
