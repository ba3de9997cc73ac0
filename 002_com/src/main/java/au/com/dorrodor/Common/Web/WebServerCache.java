/*
 * Returns file bytes from an in-memory cache keyed by path, and rereads a file whenever its
 * modification time is newer than the cached copy. When SSI is enabled, HTML files are expanded by
 * inlining include directives that name a template file in the same directory. Both switches come
 * from the WebServer singleton's config, so WebServer.init must have stored a config before
 * content is requested.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServerCache {
	private static Logger logger = LoggerFactory.getLogger(WebServerCache.class);
	
	/**
	 * ConcurrentHashMap lets request threads read and replace entries at the same time; two
	 * threads missing on the same file may both read it, and the last put wins.
	 */
	private Map<String, WebServerCacheObject> content = new ConcurrentHashMap<String, WebServerCacheObject>();
	
	private WebServerCache() {
	  // Intentionally left empty to enforce use of getInstance()
	}
	
	// Use initialisation on demand holder to allow for lazy initialisation of singleton
	private static class SingletonHolder {
	  private static WebServerCache instance = new WebServerCache();
	}
	
	public static WebServerCache getInstance() {
	  return SingletonHolder.instance;
	}
	
	/**
	 * Copies the file line by line, ending each line in CRLF. A line that is exactly '<!--
	 * #include pathtype=name -->' after trimming is replaced by that file's own expanded content,
	 * resolved against this file's directory. The keywords match case-insensitively, and other
	 * comment lines are kept as text. Read errors are logged, and whatever was built so far is
	 * returned.
	 */
	private String readHTMLwithSSI(File theFile) throws ApplicationException {
		StringBuilder aReturn = new StringBuilder();
		
		try {
			List<String> aLines = Files.readAllLines(theFile.toPath());
			long aLineNo = 0;
			for (String aLine : aLines) {
				aLineNo++;
				
				boolean aIncludeLine = true;
				
				String aLineTokens = aLine.trim();
				
				// If line matches SSI we need to include content, only supporting include
				if (aLineTokens.startsWith("<!--") && aLineTokens.endsWith("-->")) {
					aLineTokens = aLineTokens.substring(4, aLineTokens.length() - 3).trim();
					String aLineTokensLow = aLineTokens.toLowerCase();
					if (aLineTokensLow.startsWith("#include")) {
						aLineTokens = aLineTokens.substring(8).trim();
						aLineTokensLow = aLineTokensLow.substring(8).trim();

						if (aLineTokensLow.startsWith("pathtype")) {
							// The split on '=' must give exactly two parts: '#include pathtype =
							// menu.html' yields 'menu.html'. A name that contains '=' is logged as
							// an error, and the directive line stays in the output.
							String[] aAttributes = aLineTokens.split("=");
							if (aAttributes != null) {
								if (aAttributes.length == 2) {
									File aTemplateFile = new File(theFile.getParentFile(), aAttributes[1].trim());
									// A missing template is logged and the directive line is kept
									// in the page.
									if (aTemplateFile.isFile()) {
										// Valid Template file exists
										aIncludeLine = false;
										Util_Logger.info(logger, "Including content from " + aTemplateFile.getPath());
										aReturn.append(readHTMLwithSSI(aTemplateFile));
									} else {
										// Error, invalid SSI parameter in HTML Document, display error on web page
										Util_Logger.error(logger, "Error detected in SSI directive in HTML file " + theFile.getName() + " on line " + aLineNo + ", file " + aAttributes[1].trim() + " not found");
									}
								} else {
									// Error, invalid SSI parameter in HTML Document, display error on web page
									Util_Logger.error(logger, "Error detected in SSI directive in HTML file " + theFile.getName() + " on line " + aLineNo);
								}
							}
						}
					}
				}
				
				if (aIncludeLine) {
					aReturn.append(aLine);
					aReturn.append("\r\n");
				}
			}
		} catch (Exception e) {
			Util_Logger.error(logger, "Error reading HTML file with SSI: " + e.getMessage(), e);
		}
		
		return aReturn.toString();		
	}
	
	/**
	 * SSI-expanded HTML is encoded with the platform default charset. If expansion yields a blank
	 * string or throws, the raw file bytes are read instead.
	 */
	private byte[] readFile(File theFile) throws IOException {
		byte[] aReturn = null;
		
		if (theFile.getName().toLowerCase().endsWith(".html") && WebServer.getInstance().getConfig().WebDocumentEnableSSI) {
			// This is an HTML File, does it contain an SSI to be processed?
			
			try {
				String aHTML = readHTMLwithSSI(theFile);
				if (!Util.isBlank(aHTML)) {
					aReturn = aHTML.getBytes();					
				}
			} catch (Exception e) {
				Util_Logger.warning(logger, "Error parsing HTML file: " + e.getMessage() + ", treating as plain HTML");
			}
		}
		
		if (aReturn == null) {
			// Return file as-is
			aReturn = Files.readAllBytes(theFile.toPath());
		}
		
		return aReturn;
	}
	
	/**
	 * A cached entry is used while its timestamp is at least the file's current lastModified. An
	 * entry stamped 1000 serves a file still at 1000, but a file touched to 2000 is reread. With
	 * caching off, every call rereads the file, and entries are never evicted.
	 */
	public byte[] getContent(File theFile) throws IOException {		
		byte[] aReturn = null;
		
		// Return from cache
		WebServerCacheObject aWSCO = content.get(theFile.getPath());
		if (aWSCO!=null) {
			if (aWSCO.Timestamp >= theFile.lastModified()) {
				aReturn = aWSCO.Data;
			}
		}
		
		if (aReturn == null) {
			aReturn = readFile(theFile);
			
			if (WebServer.getInstance().getConfig().WebDocumentEnableCache) {
				// Update cache
				WebServerCacheObject aWSCO2 = new WebServerCacheObject();
				aWSCO2.Filename = theFile.getPath();
				aWSCO2.Data = aReturn;
				// The modification time is read here, after the content, and the next call
				// compares against it.
				aWSCO2.Timestamp = theFile.lastModified();
				
				content.put(theFile.getPath(), aWSCO2);			
				Util_Logger.debug(logger, "Cached web content from [" + aWSCO2.Filename + "]");
			}
		}
		
		return aReturn;
	}
}
