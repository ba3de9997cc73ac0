package au.com.dranedex.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.Logging.Util_Logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Collects the errors found while parsing and validating an aseXML document, so that they can be
 * returned in a negative acknowledgement.
 */
public class BatcherErrorHandler implements ErrorHandler {

	private static Logger logger = LoggerFactory.getLogger(BatcherErrorHandler.class);

	/**
	 * Never cleared, so each document needs its own handler.
	 */
	private StringBuilder itsErrorMessages = new StringBuilder();

	/**
	 * Returns the errors found, one per line, or an empty string when the document is valid.
	 */
	public String getErrorMessages() {
		return itsErrorMessages.toString();
	}

	/**
	 * The separator goes only between entries, so a single error has no newline.
	 */
	private void addError(SAXParseException ex) {
		if (itsErrorMessages.length() > 0)
			itsErrorMessages.append("\n");
		itsErrorMessages.append("Line ").append(ex.getLineNumber()).append(": ").append(ex.getMessage());
	}

	/**
	 * Warnings are only logged.
	 */
	@Override
	public void warning(SAXParseException ex) throws SAXException {
		Util_Logger.debug(logger, "aseXML parse warning: " + ex.getMessage());
	}

	/**
	 * Does not throw, so parsing goes on and every validation error is collected.
	 */
	@Override
	public void error(SAXParseException ex) throws SAXException {
		addError(ex);
	}

	/**
	 * A fatal error is recorded and then ends the parse.
	 */
	@Override
	public void fatalError(SAXParseException ex) throws SAXException {
		addError(ex);
		throw ex;
	}
}
