package au.com.dorrodor.Common.Database;

/**
 * The SQL text that stands for one prepared statement parameter (usually "?", or "?" wrapped in a
 * conversion) and the java.sql.Types id used to bind its value.
 */
public class DbPreparedStatementParam {

    private String itsSQL;

    private int itsParamType;

    public DbPreparedStatementParam(String theSQL, int theParamType) {
        itsSQL = theSQL;
        // Placed in the statement text where the value goes; the value itself is bound separately
        // under itsParamType.
        itsParamType = theParamType;
    }

    public String getSQL() {
        return itsSQL;
    }

    public int getParamType() {
        return itsParamType;
    }
}
