package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton cache of table metadata, so each table is described once until the cache is cleared.
 */
public class DbHandlerMetadataManager {

    private static Logger logger = LoggerFactory.getLogger(DbHandlerMetadataManager.class);

    private Map<String, DbHandlerMetadata> itsCache = new ConcurrentHashMap<>();

    private Date itsCacheFlushDate = new Date();

    private DbHandlerMetadataManager() {
    }

    private static class SingletonHolder {
        private static DbHandlerMetadataManager instance = new DbHandlerMetadataManager();
    }

    public static DbHandlerMetadataManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Describe a table, from the cache when it was described before. A table with no columns is
     * not there, which is an error.
     */
    public DbHandlerMetadata getMetadata(Connection theConn, DbHandler theHandler, String theSchema, String theTable) throws Exception {
        // Upper-cased, so references differing only in case share one entry.
        String key = theHandler.getTableReference(theSchema, theTable).toUpperCase();
        DbHandlerMetadata rc = itsCache.get(key);
        // Not atomic: two threads may both describe the table, and the last put wins.
        if (rc == null) {
            Map<String, DbHandlerField> columns = theHandler.getColumnList(theConn, theSchema, theTable);
            // Nothing is cached on failure, so the next call asks the database again.
            if (columns == null || columns.isEmpty()) {
                throw new Exception("Unable to find table " + theHandler.getTableReference(theSchema, theTable));
            }
            List<String> pkList = theHandler.getPkList(theConn, theSchema, theTable);
            for (String pk : pkList) {
                // Upper-cased to match the column map's keys; a key name with no column is
                // ignored.
                DbHandlerField field = columns.get(pk.toUpperCase());
                if (field != null) {
                    field.setIsPrimaryKey(true);
                }
            }
            // Holds the bare table name, not the schema-qualified reference used as the key.
            rc = new DbHandlerMetadata(theTable, columns, pkList);
            itsCache.put(key, rc);
            Util_Logger.debug(logger, "Cached metadata of table " + key);
        }
        return rc;
    }

    public void clearCache() {
        itsCache.clear();
        // Set after clearing, so the date is never earlier than the cleared state.
        itsCacheFlushDate = new Date();
    }

    /**
     * When the cache was last cleared (or created)
     */
    public Date getCacheFlushDate() {
        return itsCacheFlushDate;
    }
}
