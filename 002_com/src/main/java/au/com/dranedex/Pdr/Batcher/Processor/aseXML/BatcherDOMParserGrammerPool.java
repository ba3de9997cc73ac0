package au.com.dranedex.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Batcher.pdrBatcher;

import java.io.File;

import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the aseXML schemas of a hub data source, parsed once when the pool is built and shared by
 * every parser of that data source. The schema files are listed in batcher_[data source]_schemafiles.
 */
public class BatcherDOMParserGrammerPool {

	private static Logger logger = LoggerFactory.getLogger(BatcherDOMParserGrammerPool.class);

	private XMLGrammarPoolImpl itsGrammerPool = new XMLGrammarPoolImpl();

	/**
	 * An absent or empty property loads no schemas, and the empty pool is still locked.
	 */
	public BatcherDOMParserGrammerPool(String theDataSource) throws Exception {
		String schemaFiles = Util.getProperty(pdrBatcher.PROPERTIES_FILE, "batcher_" + theDataSource + "_schemafiles", "");
		XMLGrammarPreparser preparser = new XMLGrammarPreparser();
		preparser.registerPreparser(XMLGrammarDescription.XML_SCHEMA, null);
		preparser.setProperty(BatcherDOMParser.GRAMMAR_POOL, itsGrammerPool);
		preparser.setFeature("http://xml.org/sax/features/namespaces", true);
		preparser.setFeature("http://apache.org/xml/features/validation/schema", true);
		preparser.setErrorHandler(new BatcherXMLErrorHandler());
		// Blank columns are skipped, so doubled or trailing commas do no harm.
		for (String schemaFile : Util.getColumns(schemaFiles, ',')) {
			if (!Util.isBlank(schemaFile)) {
				// A file URI as the system id gives the schema a base for resolving the relative
				// locations of the schemas it includes or imports.
				String systemId = new File(schemaFile.trim()).toURI().toString();
				preparser.preparseGrammar(XMLGrammarDescription.XML_SCHEMA, new XMLInputSource(null, systemId, null));
				Util_Logger.info(logger, "Loaded aseXML schema " + schemaFile.trim() + " for data source [" + theDataSource + "]");
			}
		}
		// Documents parsed later may not add their own schemas to the shared pool
		itsGrammerPool.lockPool();
	}

	public XMLGrammarPoolImpl getGrammerPool() {
		return itsGrammerPool;
	}
}
