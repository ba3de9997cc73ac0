package au.com.dorrodor.Common.Logging;

import au.com.dorrodor.Common.Application.ApplicationException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging utilities
 *
 */
public class Util_Logger {
	private static Logger logger = LoggerFactory.getLogger(Util_Logger.class);
	
	/**
	 * Shared by all callers and never cleared. A plain ArrayList, so adding a listener while
	 * another thread is logging is not guarded.
	 */
	private static List<LogListenerInt> listeners = new ArrayList<LogListenerInt>();
	
	/**
	 * Add a listener
	 * @param l
	 */
	public static void addListener(LogListenerInt l) { listeners.add(l); }
	
	/**
	 * Log a debug message to the given log
	 * @param logger
	 * @param theMessage
	 */
	public static void debug(Logger logger, String theMessage) {
		logger.debug(theMessage);
	}
	/**
	 * Log a trace message to the given log
	 * @param logger
	 * @param theMessage
	 */
	public static void trace(Logger logger, String theMessage) {
		logger.trace(theMessage);
	}
	/**
	 * Log an info message to the given log
	 * @param logger
	 * @param theMessage
	 */
	public static void info(Logger logger ,String theMessage) {
		logger.info(theMessage);
	}
	/**
	 * Log a warning message to the given log and notify the listeners.
	 * @param logger
	 * @param theMessage
	 */
	public static void warning(Logger logger, String theMessage) {
		warning(logger, theMessage, null);
	}
	/**
	 * Log a warning message to the given log and notify the listeners.
	 * @param logger
	 * @param theMessage
	 * @param e
	 */
	public static void warning(Logger logger, String theMessage, Exception e) {
		// A null exception always logs and notifies; a non-null one is handled by type below.
		if (e==null) {
			logger.warn(theMessage);
			for (LogListenerInt lli : listeners) lli.warning(theMessage);
		} else {
			// An ApplicationException is neither logged nor passed to listeners here, so this
			// warning is dropped entirely.
			if (e instanceof ApplicationException) {
				//Application exceptions are already logged
			} else {
				logger.warn(theMessage, e);
				for (LogListenerInt lli : listeners) lli.warning(theMessage);
			}
		}
	}
	
	/**
	 * Log an error message to the given log and notify the listeners, then raise an
	 * application exception.
	 * @param logger
	 * @param theMessage
	 */
	public static void error(Logger logger, String theMessage) throws ApplicationException {
		error(logger, theMessage, null);
	}
	/**
	 * Log an error message to the given log and notify the listeners, then raise an
	 * application exception. An application exception passed in is rethrown as is.
	 * @param logger
	 * @param theMessage
	 * @param e
	 * @throws ApplicationException
	 */
	public static void error(Logger logger, String theMessage, Exception e) throws ApplicationException {
		// Every path ends in a throw, so callers can rely on this method never returning normally.
		if (e==null) {
			logger.error(theMessage);
			for (LogListenerInt lli : listeners) lli.error(theMessage);
			throw new ApplicationException(theMessage);
		} else {
			// Rethrown unchanged without logging or notifying, so a failure wrapped several times
			// is reported only once.
			if (e instanceof ApplicationException) {
				//Application exceptions are already logged
				throw (ApplicationException)e;
			} else {
				logger.error(theMessage, e);
				for (LogListenerInt lli : listeners) lli.error(theMessage);
				throw new ApplicationException(theMessage);
			}
		}
	}
	/**
	 * Log and error message, but do not throw a new exception. This is mainly for situations such as
	 * during termination where an exception is problematic.
	 * @param logger
	 * @param theMessage
	 * @param e
	 */
	@SuppressFBWarnings(
	        value = "DE_MIGHT_IGNORE",
	        justification = "Method is intended to absorb exceptions")
	public static void errorNoRaise(Logger logger, String theMessage, Exception e) {
		// Listeners are still notified before the exception is swallowed, and a RuntimeException
		// thrown by a listener is swallowed too.
		try {
			error(logger, theMessage, e);
		} catch (Exception e1) {
		}
	}
	/**
	 * Log and error message, but do not throw a new exception. This is mainly for situations such as
	 * during termination where an exception is problematic.
	 * @param logger
	 * @param theMessage
	 */
	@SuppressFBWarnings(
	        value = "DE_MIGHT_IGNORE",
	        justification = "Method is intended to absorb exceptions")
	public static void errorNoRaise(Logger logger, String theMessage) {
		try {
			error(logger, theMessage);
		} catch (Exception e1) {
		}
	}
}
