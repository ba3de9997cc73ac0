package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Java.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * There are some databases (SQL Server) where you need a 3 part table reference. Useful for private database schemes that need
 * to calculate the full reference in a unified manner
 *
 */
public class DbHandler3PartTable {
    private static Logger logger = LoggerFactory.getLogger(DbHandler3PartTable.class);

    private String itsDb = "";

    private String itsOwner = "";

    /**
     * The full table reference has one, two or three parts, depending on how many parts the schema
     * has.
     */
    private String itsFullTable;

    private String itsSysRef;

    /**
     * 
     * @param theSchema Schema reference. Supports 3 part (using .) references or 2 part
     * @param theTable Table name
     */
    public DbHandler3PartTable(String theSchema, String theTable) {
        itsFullTable = theTable;
        if (!Util.isBlank(theSchema)) {
            String[] schemaParts = Util.getColumns(theSchema, '.');
            // "owner" gives owner.table, and "db.owner" gives db.owner.table. Any parts after the
            // second are ignored.
            if (schemaParts.length == 1) {
                itsOwner = schemaParts[0];
                itsFullTable = itsOwner + "." + theTable;
            }
            else if (schemaParts.length >= 2) {
                itsDb = schemaParts[0];
                itsOwner = schemaParts[1];
        
                itsFullTable = itsDb + "." + itsOwner + "." + theTable;
            }
        }

        // The system reference is "db.sys." when a database is given and "" otherwise, so it can
        // be placed directly before a catalog view name.
        itsSysRef = itsDb;
        if (!Util.isBlank(itsDb)) {
            itsSysRef = itsDb + ".sys.";
        }
    }



    public String getDb() {
        return itsDb;
    }

    
    
    public String getFullTable() {
        return itsFullTable;
    }
    
    
    
    public String getSysRef() {
        return itsSysRef;
    }

    
    
}
