/*
 * Reads the batcher properties file once, when the singleton is first used, and builds settings
 * for each data source: a grammar pool, acknowledgement schema namespace and location, upper-cased
 * B2B file types, a schema validation flag and flow-control watermarks. Only sources listed in
 * batcher_data_sources (default "remote,local") whose batcher_<source>_hub property is "true" get
 * entries. Callers look up every setting by that same source name, and getParser builds a fresh
 * BatcherDOMParser over the shared pool on each call. allOK reports whether construction finished
 * without an exception; after a failure the maps may be only partly filled.
 */
package au.com.dranedex.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Batcher.pdrBatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatcherDOMParserFactory {
	
	private static Logger logger = LoggerFactory.getLogger(BatcherDOMParserFactory.class);
	/**
	 * Set true only after every configured source has loaded; stays false if any step throws.
	 */
	private boolean allOK =false;
	/**
	 * All maps below are keyed by data source name and hold entries only for hub sources.
	 */
	private Map<String, BatcherDOMParserGrammerPool> itsGrammerPools;
	private Map<String, String> itsAckSchemaNamespace;
	private Map<String, String> itsAckSchemaLocation;
	private Map<String, List<String>> itsB2BFileTypes;
	private Map<String, Boolean> itsValidateSchema;
	private Map<String, ProcessWatermark> itsWaterMarks;
	
	private BatcherDOMParserFactory(){
		try {
			itsGrammerPools = new HashMap<String, BatcherDOMParserGrammerPool>();
			itsAckSchemaNamespace = new HashMap<String, String>();
			itsAckSchemaLocation = new HashMap<String, String>();
			itsB2BFileTypes = new HashMap<String, List<String>>();
			itsValidateSchema = new HashMap<String, Boolean>();
			itsWaterMarks = new HashMap<String, ProcessWatermark>();

			// The default "remote,local" yields two candidate sources, and each is then checked
			// against its own hub flag.
			String dataSources = Util.getProperty(pdrBatcher.PROPERTIES_FILE, "batcher_data_sources", "remote,local");
			
			if(!Util.isBlank(dataSources)){
				String [] dataSourcesArray;
				
				dataSourcesArray = Util.getColumns(dataSources, ',');
				
				for (String dataSource : dataSourcesArray) {
					// Property names are built from the source name, e.g. "batcher_remote_hub" for
					// "remote". Any value other than "true" (case ignored) skips the source, so
					// every lookup for it later returns null.
					if(Util.getProperty(pdrBatcher.PROPERTIES_FILE, "batcher_"+dataSource+"_hub", "false").equalsIgnoreCase("true")){
						BatcherDOMParserGrammerPool newPool = new BatcherDOMParserGrammerPool(dataSource);
						itsGrammerPools.put(dataSource, newPool);
						
						String nameSpace = Util.getProperty(pdrBatcher.PROPERTIES_FILE, "batcher_"+dataSource+"_ackschemanamespace");
						itsAckSchemaNamespace.put(dataSource, nameSpace);

						String location = Util.getProperty(pdrBatcher.PROPERTIES_FILE, "batcher_"+dataSource+"_ackschemalocation");
						itsAckSchemaLocation.put(dataSource, location);

						String sFileTypes = Util.getProperty(pdrBatcher.PROPERTIES_FILE, "batcher_"+dataSource+"_b2bfiletypes");
						List<String>fileTypes = new ArrayList<String>();
						// Blank entries are dropped and the rest are upper-cased, so "csv" is
						// stored as "CSV". An unset property gives an empty list rather than none.
						if(!Util.isBlank(sFileTypes)){
							for (String fileType : Util.getColumns(sFileTypes, ',')) {
								if(!Util.isBlank(fileType)){
									fileTypes.add(fileType.toUpperCase());										
								}
							}
						}
						itsB2BFileTypes.put(dataSource, fileTypes);

						// Validation is on by default; only the value "true", in any case, keeps
						// it on.
						String validateSchema = Util.getProperty(pdrBatcher.PROPERTIES_FILE, "batcher_"+dataSource+"_schemavalidation", "true");
						itsValidateSchema.put(dataSource, validateSchema.equalsIgnoreCase("true"));

						// With nothing set, the inbox marks are 30/5 and the outbox marks are
						// 500/100.
						ProcessWatermark waterMark = new ProcessWatermark();
						waterMark.setInboxHighMark(getWaterMark(dataSource, "inboxhighmark", "30"));
						waterMark.setInboxLowMark(getWaterMark(dataSource, "inboxlowmark", "5"));
						waterMark.setOutboxHighMark(getWaterMark(dataSource, "outboxhighmark", "500"));
						waterMark.setOutboxLowMark(getWaterMark(dataSource, "outboxlowmark", "100"));
						itsWaterMarks.put(dataSource, waterMark);
					}
				}
			}
			allOK = true;
		} catch (Exception e) {
			// The error is logged and not rethrown, so the holder class still initialises; the
			// failure shows only through getAllOK.
			Util_Logger.errorNoRaise(logger, "Error initialising BatcherDOMParserFactory: "+e.getMessage(), e);
		}
	}
	
	/**
	 * The JVM initialises the instance on the first getInstance call, and class initialisation
	 * makes that thread-safe without locking.
	 */
	private static class SingletonHolder { 
		private static BatcherDOMParserFactory instance = new BatcherDOMParserFactory();
	}
	
	public static BatcherDOMParserFactory getInstance() {
		return SingletonHolder.instance;
	}
	
	/**
	 * Reads batcher_<source>_<property>, e.g. batcher_local_inboxhighmark. A blank value gives
	 * null, and a non-numeric value throws NumberFormatException, which the constructor catch
	 * absorbs.
	 */
	private Integer getWaterMark(String theDataSource, String theProperty, String theDefault) {
		Integer retVal = null;
		String value = Util.getProperty(pdrBatcher.PROPERTIES_FILE, "batcher_"+theDataSource + "_" + theProperty, theDefault);
		if(!Util.isBlank(value)){
			retVal = Integer.parseInt(value);
		}
		return retVal;
	}

	public boolean getAllOK() {
		return allOK;
	}
	
	/**
	 * theDataSource must be a configured hub source, because the BatcherDOMParser constructor
	 * calls getGrammerPool on the pool it is given.
	 */
	public BatcherDOMParser getParser(String theDataSource) {
		BatcherDOMParserGrammerPool pool = itsGrammerPools.get(theDataSource);
		return new BatcherDOMParser(pool);
	}

	public String getAckSchemaNamespace(String theDataSource) {
		return itsAckSchemaNamespace.get(theDataSource);
	}

	public String getAckSchemaLocation(String theDataSource) {
		return itsAckSchemaLocation.get(theDataSource);
	}

	public List<String> getB2BFileTypes(String theDataSource) {
		return itsB2BFileTypes.get(theDataSource);
	}

	/**
	 * Expects a configured hub source; the stored Boolean is unboxed on return.
	 */
	public boolean getValidateSchema(String theDataSource) {
		return itsValidateSchema.get(theDataSource);
	}

	public ProcessWatermark getProcessWatermark(String theDataSource) {
		return itsWaterMarks.get(theDataSource);
	}

	/**
	 * Replaces the shared object for that source. Later lookups see the new one, while callers
	 * already holding the old one keep using it.
	 */
	public void setProcessWatermark(String theDataSource, ProcessWatermark theWaterMark) {
		itsWaterMarks.put(theDataSource, theWaterMark);
	}
}
