package au.com.dorrodor.Common.Database;

import java.util.List;
import java.util.Map;

/**
 * The columns (keyed by upper-case name, in column order) and primary key of one table.
 */
public class DbHandlerMetadata {

    private String itsTable;

    private Map<String, DbHandlerField> itsColumnList;

    private List<String> itsPkList;

    /**
     * The map and list are stored as given, not copied; the cached instance is shared by every
     * caller.
     */
    public DbHandlerMetadata(String theTable, Map<String, DbHandlerField> theColumnList, List<String> thePkList) {
        itsTable = theTable;
        itsColumnList = theColumnList;
        itsPkList = thePkList;
    }

    public String getTable() {
        return itsTable;
    }

    public Map<String, DbHandlerField> getColumnList() {
        return itsColumnList;
    }

    public List<String> getPkList() {
        return itsPkList;
    }
}
