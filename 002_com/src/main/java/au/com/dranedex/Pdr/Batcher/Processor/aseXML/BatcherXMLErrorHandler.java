/*
 * Xerces XNI error handler that logs parser warnings and recoverable errors and then returns, so
 * parsing continues.
 */
package au.com.dranedex.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.Logging.Util_Logger;

import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class logs any exceptions generated when validating xml against a schema.
 */
public class BatcherXMLErrorHandler implements XMLErrorHandler {

	private static Logger logger = LoggerFactory.getLogger(BatcherXMLErrorHandler.class);

	@Override
	public void warning(String domain, String message, XMLParseException ex) throws XNIException {
		Util_Logger.warning(logger,message,ex);
	}

	@Override
	public void error(String domain, String message, XMLParseException ex) throws XNIException {
		Util_Logger.errorNoRaise(logger,message,ex);
	}

	@Override
	public void fatalError(String domain, String message, XMLParseException ex) throws XNIException {
		Util_Logger.errorNoRaise(logger,message,ex);
		// A fatal error is logged and then rethrown, which stops the parse and passes the
		// XMLParseException to whoever called parse.
		throw(ex);
	}

}
