package au.com.dranedex.Pdr.Batcher.Processor.aseXML;

import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.parsers.StandardParserConfiguration;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Wrapper class for the DOMParser class.  This class provides a way to use 
 * the pre-parsed gramer to reduce XML parsing time.
 */
public class BatcherDOMParser {
	
	private String errorMessage = "";
	private XMLGrammarPoolImpl grammarPool;
	
	public static final String GRAMMAR_POOL ="http://apache.org/xml/properties/internal/grammar-pool";
	
	/**
	 * A data source with no pool reaches here as null and fails with NullPointerException.
	 */
	public BatcherDOMParser(BatcherDOMParserGrammerPool theGrammarPool){
		grammarPool = theGrammarPool.getGrammerPool();
	}
	
	public String getErrorMessage(){
		return errorMessage;
	}

	/**
	 * Opens the file itself and always closes it, even when parsing throws.
	 */
	public Document createDocument(String docPath, boolean validate) throws Exception {
		// Create the Document
		InputStream inStream = new FileInputStream(docPath);
		try {
			return createDocument(inStream, validate);
		} finally {
			inStream.close();
		}
	}

	/**
	 * Creates a Document object from an InputStream of the message content
	 * @param xmlinput An input stream of the message content
	 * @param validate Whether to validate the content against the schema
	 * @return The created Document
	 * @throws Exception 
	 */
	public Document createDocument(InputStream xmlinput, boolean validate) throws Exception {
		
		Document doc = null;
		DOMParser domp = null;
		BatcherErrorHandler err = new BatcherErrorHandler();
		InputSource is = new InputSource(xmlinput);
        // A fresh configuration per call keeps parsers independent, while the shared grammar pool
        // lets schemas already loaded be reused instead of parsed again.
        StandardParserConfiguration sParser = new StandardParserConfiguration();
        sParser.setProperty(GRAMMAR_POOL, grammarPool);
        domp = new DOMParser(sParser);
        // Validation features are only set when asked for; otherwise the configuration's own
        // defaults apply.
        if(validate){
        	domp.setFeature("http://xml.org/sax/features/namespaces", true);
        	domp.setFeature("http://xml.org/sax/features/validation", true);
        	domp.setFeature("http://apache.org/xml/features/validation/schema", true);
        	domp.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
        }
        // Do not resolve external entities from incoming documents
        domp.setFeature("http://xml.org/sax/features/external-general-entities", false);
        domp.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        domp.setErrorHandler(err);
        domp.parse(is);
        
        // The cast holds because the handler was set just above. errorMessage is overwritten on
        // every parse, so read it straight after the parse it belongs to.
        errorMessage = (((BatcherErrorHandler)domp.getErrorHandler()).getErrorMessages());
    	doc = domp.getDocument();
		domp = null;
		is = null;
		return doc;
	}
}
