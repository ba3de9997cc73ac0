/*
 * Maps file extensions to handler classes and hands out a new handler on each request. The private
 * constructor registers eleven handlers once, instantiating each only to read its comma-separated
 * extensions. The holder class creates the single factory on the first getInstance call.
 * getHandler falls back to pdrLoaderFileNull for unregistered extensions, and returns null when
 * creating the handler fails.
 */
package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderFileFactory {
    private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileFactory.class);
    /**
     * Keys are lower-cased extensions. A later handler that registers the same extension replaces
     * the earlier class.
     */
    private Map<String, Class> itsFileTypeHandlers = new Hashtable<String, Class>();

    private static class SingletonHolder {
        private static pdrLoaderFileFactory instance = new pdrLoaderFileFactory();
    }

    private pdrLoaderFileFactory() {
        addHandler(new pdrLoaderFileCSV());
        addHandler(new pdrLoaderFileZip());
        addHandler(new pdrLoaderFilePdf());
        addHandler(new pdrLoaderFileRequest());
        addHandler(new pdrLoaderFileFlatCSV());
        addHandler(new pdrLoaderFileGasCSV());
        addHandler(new pdrLoaderFileJson());
        addHandler(new pdrLoaderFileDataCSV());
        addHandler(new pdrLoaderFile7Z());
        addHandler(new pdrLoaderFileMDFF());
        addHandler(new pdrLoaderFileXML());
    }

    public static pdrLoaderFileFactory getInstance() {
        return SingletonHolder.instance;
    }

    public void addHandler(pdrLoaderFileInt aHandler) {
        try {
            String[] exts = Util.getColumns(aHandler.getFileType(), ',');
            for (int i = 0; i < exts.length; i++) {
                itsFileTypeHandlers.put(exts[i].toLowerCase(), aHandler.getClass());
            }
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, "Error adding file type handler: " + e.getMessage(), e);
        }
    }

    public pdrLoaderFileInt getHandler(String anExtension) {
        pdrLoaderFileInt handler = null;
        try {
            // The lookup ignores case by lower-casing the extension to match the keys. A null
            // extension throws here, which ends in a null return.
            Class c = itsFileTypeHandlers.get(anExtension.toLowerCase());
            if (c != null) {
                // Each call builds a fresh instance through the no-argument constructor, so
                // per-file state such as the line counter is not shared between handlers.
                handler = (pdrLoaderFileInt) c.getDeclaredConstructor().newInstance();
            } else {
                handler = new pdrLoaderFileNull();
            }
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, "Error getting instance of file handler for " + anExtension + ": " + e.getMessage(), e);
        }
        return handler;
    }
}
