/*
 * Describes one table column, of the kind held in the map that DbHandler.getColumnList returns.
 * The name, type text, type id, length, scale and column number are fixed by the constructor and
 * have only getters. The primary-key flag is the one mutable value and is set after construction.
 */
package au.com.dorrodor.Common.Database;

/**
 * Information about each field within a database table, obtained by executing DbHandler.getColumnList()
 */
public class DbHandlerField {
    private String itsFieldName;

    private String itsFieldType;

    /**
     * Integer type code; DbHandler.setSqlPreparedStatementFormat switches on java.sql.Types
     * constants for such an id, and an unmatched value falls through to setString.
     */
    private int itsFieldTypeId;

    private int itsDataLength;

    private int itsDataScale;

    private int itsColumnNumber;

    /**
     * The constructor does not set this field, so it reads false until setIsPrimaryKey is called.
     */
    private boolean itsIsPrimaryKey;


    
    public DbHandlerField(String theFieldName,
                          String theFieldType,
                          int theFieldTypeId,
                          int theDataLength,
                          int theDataScale,
                          int theColumnNumber) {
        itsFieldName = theFieldName;
        itsFieldType = theFieldType;
        itsFieldTypeId = theFieldTypeId;

        itsDataLength = theDataLength;
        itsDataScale = theDataScale;
        itsColumnNumber = theColumnNumber;
    }

    
    
    public String getFieldName() {
        return itsFieldName;
    }


    
    public String getFieldType() {
        return itsFieldType;
    }


    
    public int getFieldTypeId() {
        return itsFieldTypeId;
    }


    
    public int getDataLength() {
        return itsDataLength;
    }


    
    public int getDataScale() {
        return itsDataScale;
    }


    
    public int getColumnNumber() {
        return itsColumnNumber;
    }


    
    public boolean getIsPrimaryKey() {
        return itsIsPrimaryKey;
    }


    
    public void setIsPrimaryKey(boolean theIsPrimaryKey) {
        itsIsPrimaryKey = theIsPrimaryKey;
    }


    
}
