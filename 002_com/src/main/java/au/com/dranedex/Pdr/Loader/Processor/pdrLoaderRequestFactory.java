/*
 * Maps request type names to handler classes and makes a new handler for each lookup.
 */
package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderRequestFactory {

	private static Logger logger = LoggerFactory.getLogger(pdrLoaderRequestFactory.class);
	
	/**
	 * Keyed by lower-cased type, so lookups ignore case.
	 */
	private Map<String, Class> itsRequestTypeHandlers = new Hashtable<String, Class>();

	private pdrLoaderRequestFactory() {	
		// register the known request types
		addHandler(new pdrLoaderRequestConfigDump());
		addHandler(new pdrLoaderRequestReconciliation());
	}
	
	/**
	 * The holder class creates the single factory when getInstance is first called.
	 */
	private static class SingletonHolder {
		private final static pdrLoaderRequestFactory instance = new pdrLoaderRequestFactory();
	}

	public static pdrLoaderRequestFactory getInstance() {
		return SingletonHolder.instance;
	}	
	
	public void addHandler(pdrLoaderRequestInt requestHandler) {
		// Only the class is stored; the instance passed in serves just to read its type.
		itsRequestTypeHandlers.put(requestHandler.getRequestType().toLowerCase(), requestHandler.getClass());
	}
	
	public pdrLoaderRequestInt getHandler(String req_type) {		
		
		pdrLoaderRequestInt itsHandler = null ;
		
		try {
			Class handler=itsRequestTypeHandlers.get(req_type.toLowerCase());
			if ( handler != null ) {
				// A fresh handler comes from the no-argument constructor on each call, so per-file
				// state such as columns and instance index is not shared between files.
				itsHandler = (pdrLoaderRequestInt)handler.getDeclaredConstructor().newInstance() ;
			}
		} catch ( Exception e ) {
			// A reflection failure is logged without raising, and the caller gets null just as for
			// an unknown type.
			Util_Logger.errorNoRaise(logger,"Error getting instance of request handler for "+req_type+": "+e.getMessage(),e);
		}
		
		return itsHandler;
	}
}
