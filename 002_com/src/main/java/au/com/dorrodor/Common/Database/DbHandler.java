package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Cryptography.Crypt;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class representing a database handler. Any specific database handlers need to extend this class
 *
 */
public abstract class DbHandler implements Serializable {
    /**
     * One logger is shared by all subclasses, so every message from the shared checks and
     * connection code appears under the DbHandler category.
     */
    private static Logger logger = LoggerFactory.getLogger(DbHandler.class);

    /**
     * The configuration may be null (hasConfig reports this). Some methods guard against that; the
     * direct getters such as getURL, getJavaTimestampFormat and safeInsertMode assume it is
     * present.
     */
    private DatabaseConfig itsConfig;

    private String itsAppName;

    private String itsAppVersion;

    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
    public DbHandler(DatabaseConfig theConfig, String theAppName, String theAppVersion) throws ApplicationException {
        itsAppName = theAppName;
        itsAppVersion = theAppVersion;
        itsConfig = theConfig;
    }
    
    /**
     * Operations we want to invoke before connecting
     * @param info
     */
    public void preConnect(Properties info) {
    }

    
    
    /**
     * Operations we want to invoke once we have connected
     * @param conn connection to use
     * @throws SQLException
     */
    public abstract void afterConnect(Connection conn) throws SQLException;
    
    
    
    /**
     * Checks whether the connection is still alive
     * @param conn connection to use
     * @return
     */
    public abstract boolean isValid(Connection conn);
    
    
    
    /**
     * Get the map of fields describing a table
     * @param theConn connection to use
     * @param theSchema schema to use
     * @param theTable individual table to be described
     * @return
     */
    public abstract Map<String, DbHandlerField> getColumnList(Connection theConn, String theSchema, String theTable) throws ApplicationException;
    
    
    
    /**
     * Get the primary keys for the specified table
     * @param theConn connection to use
     * @param theSchema schema to use
     * @param theTable table to use
     * @return
     */
    public abstract List<String> getPkList(Connection theConn, String theSchema, String theTable) throws ApplicationException;
    
    
    
    /**
     * Get the next value for the specified sequence.
     * @param theConn active database connection
     * @param theSchema schema
     * @param theSequenceName sequence name
     */
    public abstract long getSequence(Connection theConn, String theSchema, String theSequenceName) throws ApplicationException;
    
    
    
    /**
     * DB versions of current date/timestamp.
     * @return
     */
    public abstract String getCurrentDateTime();

    
    
    /**
     * DB specific syntax to be included at the start of an SQL statement that does not apply to any table
     * @return
     */
    public abstract String getNoTable();

    
    
    /**
     * Ask the database to determine who the current user is 
     * @return
     */
    public abstract String getCurrentUser();

    
    
    /**
     * Ask the database to determine what the current schema is 
     * @return
     */
    public abstract String getCurrentSchema();

    
    
    /**
     * Check the database for space usage
     * @return
     * @throws ApplicationException
     */
    public abstract List<DbSpaceStats> getSpaceUsage() throws ApplicationException;

    
    
    /**
     * See if we should prefer the exists statement as opposed to the select
     * @return
     */
    public boolean getPreferExistsStatement() {
        // The default is true; subclasses override this to switch to the plain select form.
        return true;
    }

    
    
    /**
     * Return the format of a date to be used in a SQL query.
     * This allows Dates to be used in SQL statements directly 
     * @param theDate date to be formatted
     * @return
     */
    public abstract String getSqlDate(Date theDate);

    
    
    /**
     * Return the format of a String that already represents a date to be used in a SQL query.
     * This allows Dates to be used in SQL statements directly.
     * @param theDate date to be formatted
     * @return
     */
    public abstract String getSqlDate(String theDate);

    
    
    /**
     * DB specific equivalent of IsNull. Returns theField if not null otherwise theDflt (if specified)
     * @param theField field
     * @param theDflt default value (optional)
     * @return
     */
    public abstract String ifNull(String theField, String theDflt);

    
    
    /**
     * Returns the sql for a limited set of results based on row number and a collection of columns 
     * @param theColumns list of columns
     * @param theTable table to select from
     * @param theRows row numbers
     * @return
     */
    public abstract String getSqlRowLimited(String theColumns, String theTable, int theRows);

    
    
    /**
     * Returns the bit operator statement (usually &)
     * @param theLeft left side of the clause
     * @param theRight right side of the clause
     * @return
     */
    public abstract String getBitOperator(String theLeft, String theRight);
    
    
    
    /**
     * Round a date as specified.
     * @param theDate
     * @param theInterval
     * @return
     */
    public abstract String getSqlDateRoundUp(String theDate, int theInterval) throws Exception;
    
    
    
    /**
     * Difference between two dates in seconds
     * @param theLeftDate Left Side
     * @param theRightDate Right Side
     * @return SQL fragment
     */
    public abstract String getSqlDateDiffInSecs(String theLeftDate, String theRightDate) throws Exception;
    
    
    
    /**
     * Add date interval
     * @param theDateColumn column to be modified
     * @param theInterval interval value
     * @param theSign sign of the interval
     * @return
     */
    public abstract String getSqlDateAdd(String theDateColumn, String theInterval, int theSign) throws Exception;    

    
    
    /**
     * Check if the specified SQLException is a primary key violation
     * @param theSqle sqle to check
     * @return
     */
    public abstract boolean isPrimaryKeyViolation(SQLException theSqle);

    
    
    /**
     * Get the URL for this database 
     * @return
     */
    public String getURL() {
        // This reads the config with no null check, so the no-argument getConnection needs a
        // handler built with a config.
        return itsConfig.URL;
    }

    
    
    /**
     * Check if a schema exists with the specified name
     * @param conn db connect to use
     * @param theSchema schema in question
     * @return true if the schema exists, false otherwise
     * @throws ApplicationException
     */
    public boolean checkSchemaExists(Connection conn, String theSchema) throws ApplicationException {
        // The result stays false both when no row matches and when the query fails, so callers
        // cannot tell "absent" from "error".
        boolean rc = false;
        // The schema may be written as "db.schema". The database part becomes the prefix of
        // INFORMATION_SCHEMA, and only the schema part is bound as the parameter. For example,
        // "sales.dbo" queries sales.INFORMATION_SCHEMA.SCHEMATA for SCHEMA_NAME = 'dbo'.
        try (PreparedStatement stmt = conn.prepareStatement("SELECT count(1) FROM " + getDbName(theSchema)
                + "INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?")) {
            stmt.setString(1, getSchemaName(theSchema));
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    rc = rs.getInt(1) > 0;
                }
            }
        } catch (SQLException e) {
            // An SQLException is logged here and not thrown, even though the signature declares
            // ApplicationException.
            Util_Logger.error(logger, "Detected error in checkSchemaExists: " + e.getMessage(), e);
        }
        return rc;
    }
    
    
    /**
     * Check if at least one table exists with the specified name in the specified schema
     * @param conn db connect to use
     * @param theSchema schema in question
     * @param theTableName table in question
     * @return true if the table exists, false otherwise
     * @throws ApplicationException
     */
    public boolean checkTableExists(Connection conn, String theSchema, String theTableName) throws ApplicationException {
        boolean rc = false;
        // The schema filter is appended after the bound parameter, so the table name is always
        // parameter 1. A blank schema falls back to the current schema, if one is known.
        try (PreparedStatement stmt = conn.prepareStatement("SELECT count(1) FROM " + getDbName(theSchema)
                + "INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?" + getInformationSchemaPredicate(null, theSchema))) {
            stmt.setString(1, theTableName);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    rc = rs.getInt(1) > 0;
                }
            }
        } catch (SQLException e) {
            Util_Logger.error(logger, "Detected error in checkTableExists: " + e.getMessage(), e);
        }
        return rc;
    }
    
    
    
    /**
     * Check if a column exists with the specified name
     * @param conn db connect to use
     * @param theSchema schema in question
     * @param theTableName table in question
     * @param theColumnName column in question
     * @return true if the column exists, false otherwise
     * @throws ApplicationException
     */
    public boolean checkColumnExists(Connection conn, String theSchema, String theTableName, String theColumnName) throws ApplicationException {
        boolean rc = false;
        // The table and column are bound in that order as parameters 1 and 2, ahead of the
        // appended schema predicate.
        try (PreparedStatement stmt = conn.prepareStatement("SELECT count(1) FROM " + getDbName(theSchema)
                + "INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? AND COLUMN_NAME = ?"
                + getInformationSchemaPredicate(null, theSchema))) {
            stmt.setString(1, theTableName);
            stmt.setString(2, theColumnName);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    rc = rs.getInt(1) > 0;
                }
            }
        } catch (SQLException e) {
            Util_Logger.error(logger, "Detected error in checkColumnExists: " + e.getMessage(), e);
        }
        return rc;
    }
    
    
    
    /**
     * Convert the given field based on the expected date format
     * @param theField field to format
     * @return
     */
    public abstract String getDateFieldFormat(DbHandlerField theField);

    
    
    /**
     * Format a parameter element for a prepared statement i.e. set it to null, or set the data type for the parameter e.g. to_date, trunc etc.
     * @param theField field to handle
     * @return
     */
    public abstract DbPreparedStatementParam getSqlPreparedStatementFormat(DbHandlerField theField);

    
    
    /**
     * Setup the parameter element of a prepared statement 
     * @param theStmt prepared statement
     * @param theIdx index of parameter
     * @param theData data that will be assigned
     * @param theFieldTypeId type of the field
     * @throws ApplicationException 
     */
    public void setSqlPreparedStatementFormat(PreparedStatement theStmt, 
                                              int theIdx, 
                                              String theData, 
                                              int theFieldTypeId) throws ApplicationException {
        try {
            // A blank value of any type is sent as SQL NULL using the given type id, so an empty
            // string is never stored as text.
            if (!Util.isBlank(theData)) {
                switch (theFieldTypeId) {
                    case java.sql.Types.VARCHAR:
                    case java.sql.Types.CHAR:
                        theStmt.setString(theIdx, theData);
                        break;
                    case java.sql.Types.TIMESTAMP:
                        // The text must match getJavaTimestampFormat. The parsed Date is carried
                        // over through its epoch milliseconds.
                        theStmt.setTimestamp(theIdx, new Timestamp(
                                                        Util.strToDate(theData, getJavaTimestampFormat()).getTime()));
                        break;
                    case java.sql.Types.INTEGER:
                        // Integer.parseInt rejects decimals and values outside the int range. That
                        // exception is caught below and the parameter is left unset.
                        theStmt.setInt(theIdx, Integer.parseInt(theData));
                        break;
                    case java.sql.Types.REAL:
                        theStmt.setDouble(theIdx, Double.parseDouble(theData));
                        break;
                    case java.sql.Types.FLOAT:
                        theStmt.setDouble(theIdx, Double.parseDouble(theData));
                        break;
                    case java.sql.Types.NUMERIC:
                        // NUMERIC and DECIMAL go through double, so values with more than about 15
                        // to 17 significant digits lose precision.
                        theStmt.setDouble(theIdx, Double.parseDouble(theData));
                        break;
                    case java.sql.Types.DECIMAL:
                        theStmt.setDouble(theIdx, Double.parseDouble(theData));
                        break;
                    case java.sql.Types.SMALLINT:
                    case java.sql.Types.TINYINT:
                        theStmt.setInt(theIdx, Integer.parseInt(theData));
                        break;
                    default:
                        // Types not listed here, such as BIGINT or DATE, are bound as strings, and
                        // the driver converts them.
                        theStmt.setString(theIdx, theData);
                }
            }
            else {
                theStmt.setNull(theIdx, theFieldTypeId);
            }
        } catch (Exception e) {
            // A conversion failure is only logged and the statement keeps running. Any error then
            // shows up when the statement executes.
            Util_Logger.error(logger, "Error setting prepared statement parameter " + theIdx + " to " + theData + ": " + e.getMessage(), e);
        }
    }

    

    public abstract String concatStr(String left, String right);
    
    
    public String getDefaultSchemaSQL() {
        return null;
    }

    
    
    /**
     * Table reference qualified by the schema, if one is given
     * @param theSchema
     * @param theTable
     * @return
     */
    public String getTableReference(String theSchema, String theTable) {
        // A blank schema gives the bare table name, e.g. ("", "T") gives "T" and ("dbo", "T")
        // gives "dbo.T".
        if (Util.isBlank(theSchema)) {
            return theTable;
        }
        return theSchema + "." + theTable;
    }

    
    
    /**
     * Given a schema name, return the database part followed by a dot,
     * or an empty string if the schema has no database part
     * @param theSchema
     * @return
     */
    protected String getDbName(String theSchema) {
        String rc = "";
        if (!Util.isBlank(theSchema)) {
            // Only a first part followed by at least one more part counts as the database. "db.s"
            // gives "db.", while "s" and ".s" give "".
            String[] schemaParts = Util.getColumns(theSchema, '.');
            if (schemaParts.length > 1 && !Util.isBlank(schemaParts[0])) {
                rc = schemaParts[0] + ".";
            }
        }
        return rc;
    }
    
    
    
    /**
     * Given a schema name, return just the schema part
     * @param theSchema
     * @return
     */
    protected String getSchemaName(String theSchema) {
        String rc = "";
        if (!Util.isBlank(theSchema)) {
            // For "db.s" this returns "s"; for a single name it returns that name. It returns ""
            // when the selected part is blank.
            String[] schemaParts = Util.getColumns(theSchema, '.');
            int schemaPos = 0;
            if (schemaParts.length > 1) {
                schemaPos = 1;
            }
            if (!Util.isBlank(schemaParts[schemaPos])) {
                rc = schemaParts[schemaPos];
            }
        }
        return rc;
    }

    
    
    /**
     * General information schema predicate. If the schema is not specified, the current schema is used,
     * and an empty string is returned when neither is available
     * @param thePrefix 
     * @param theSchema
     * @return
     */
    protected String getInformationSchemaPredicate(String thePrefix, String theSchema) {
        String rc = "";
        if (!Util.isBlank(theSchema)) {
            String[] schemaParts = Util.getColumns(theSchema, '.');
            // A single name filters on TABLE_SCHEMA. A dotted name filters on TABLE_CATALOG for
            // the first part and TABLE_SCHEMA for the second, skipping any blank part. The result
            // starts with " AND " so it can be appended straight after a WHERE clause.
            if (schemaParts.length == 1) {
                rc = rc + " AND " + (thePrefix == null ? "" : thePrefix + ".") + "TABLE_SCHEMA = '" + schemaParts[0] + "'";
            }
            else {
                if (!Util.isBlank(schemaParts[0])) {
                    rc = rc + " AND " + (thePrefix == null ? "" : thePrefix + ".") + "TABLE_CATALOG = '" + schemaParts[0] + "'";
                }
                if (!Util.isBlank(schemaParts[1])) {
                    rc = rc + " AND " + (thePrefix == null ? "" : thePrefix + ".") + "TABLE_SCHEMA = '" + schemaParts[1] + "'";
                }
            }
        }
        else {
            // The subclass's getCurrentSchema text is placed without quotes, so it must already be
            // a valid SQL expression or literal.
            if (!Util.isBlank(getCurrentSchema())) {
                rc = rc + " AND " + (thePrefix == null ? "" : thePrefix + ".") + "TABLE_SCHEMA = " + getCurrentSchema();
            }
        }
        return rc;
    }
    
    
    
    /**
     * Condition restricting the field to the configured tablespaces to report, or an empty string if none are configured
     * @param theCondition condition keyword that precedes the clause e.g. AND
     * @param theFieldName field holding the tablespace name
     * @return
     */
    protected String getTablespaceToReportSQL(String theCondition, String theFieldName) {
        // Each missing or empty setting gives "", so callers can always append the result. For
        // example, ("AND", "TS") with two tablespaces A and B gives " AND TS in ('A','B')".
        if (itsConfig == null) {
            return "";
        }
        if (itsConfig.DbTablespacesToReport == null) {
            return "";
        }
        if (itsConfig.DbTablespacesToReport.length == 0) {
            return "";
        }
        StringBuilder rc = new StringBuilder();
        rc.append(" ");
        rc.append(theCondition);
        rc.append(" ");
        rc.append(theFieldName);
        rc.append(" in (");
        String separator = "";
        for (String tablespace : itsConfig.DbTablespacesToReport) {
            rc.append(separator);
            rc.append("'");
            rc.append(tablespace);
            rc.append("'");
            separator = ",";
        }
        rc.append(")");
        return rc.toString();
    }
    
    

    public final String getJavaDateFormat() {
        return itsConfig.JavaDateFormat;
    }

    public final String getJavaTimestampFormat() {
        return itsConfig.JavaTimestampFormat;
    }

    
    
    /**
     * Get the variety of SQL delimiter
     * @return
     */
    public String getScriptDelimiter() {
        // These null defaults mean the database has no such syntax. Subclasses that support
        // scripts or code blocks override them.
        return null;
    }
    
    
    
    /**
     * Text that preceeds a multiline block of code that defines variables i.e. DECLARE
     * @return
     */
    public String getCodeBlockDeclare() {
        return null;
    }
    
    
    
    /**
     * Text that preceeds a multiline block of code that performs executable commands i.e. BEGIN
     * @return
     */
    public String getCodeBlockBegin() {
        return null;
    }
    
    
    
    /**
     * Text that ends a multiline block of code i.e. END
     * @return
     */
    public String getCodeBlockEnd() {
        return null;
    }
    
    

    public final String getAppName() {
        return itsAppName;
    }

    
    
    public final String getAppVersion() {
        return itsAppVersion;
    }

    
    
    public final Connection getConnection()  throws Exception {
        // The credentials and driver all come from the config. The URL goes through getURL, so a
        // subclass that overrides getURL changes the target here.
        return getConnection(getURL(), itsConfig.User, itsConfig.Password, itsConfig.PasswordEncrypted, itsConfig.Driver);
    }

    

    /**
     * Get a connection.
     * @param URL JDBC url
     * @param dbLogin
     * @param dbPassword
     * @param dbPasswordEncrypted
     * @param dbDriver
     * @return
     * @throws Exception
     */
    public final Connection getConnection(String URL, String dbLogin, String dbPassword, boolean dbPasswordEncrypted, String dbDriver) throws Exception {
        Connection rc = null;
        // Properties from the config are loaded first, so a user or password put in below replaces
        // any set there.
        Properties dbProps = getProperties();
        
        // Credentials are sent only when both login and password are non-blank. Otherwise the
        // driver authenticates by some external means.
        if (!Util.isBlank(dbLogin) 
        && !Util.isBlank(dbPassword)) {
            dbProps.put("user", dbLogin);
            if (dbPasswordEncrypted) {
                dbProps.put("password", Crypt.getInstance().decrypt(dbPassword));
            }
            else {
                dbProps.put("password", dbPassword);
            }
        }
        else {
            Util_Logger.info(logger, "Using external identified user for DB connection");
        }
        
        // preConnect runs after the credentials are set and before the driver opens the
        // connection, so subclasses can still change or add properties.
        preConnect(dbProps);
        
        // Loading the class registers older drivers that lack service-loader registration with
        // DriverManager.
        Class.forName(dbDriver);
        rc = DriverManager.getConnection(URL, dbProps);
        
        // Auto-commit is off on every connection this returns, so callers must commit or roll back
        // themselves.
        rc.setAutoCommit(false);
        afterConnect(rc);
        
        if (itsConfig != null &&
            !Util.isBlank(itsConfig.DbConnInitSQL)) {
            // The init SQL is split on ';' and each piece runs in order after afterConnect. A
            // statement that itself contains a ';' would be split apart. If a statement fails, the
            // exception propagates and the open connection is not closed here.
            String[] SQLs = Util.getColumns(itsConfig.DbConnInitSQL, ';');
            Statement stmt = null;
            try {
                stmt = rc.createStatement();
                for (String SQL: SQLs) {
                    stmt.execute(SQL);
                }
            }
            finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
        return rc;
    }
    
    
    
    public final boolean hasConfig() {
        return itsConfig != null;
    }

    
    
    public final String getDbDateFormat() {
        return itsConfig.DbDateFormat;
    }

    
    
    public final String getDbTimestampFormat() {
        return itsConfig.DbTimestampFormat;
    }

    
    
    public final String getPrimaryKeySQLErrorCode(String theDflt) {
        if (itsConfig != null) {
            // This uses the configured code when it is non-blank and theDflt otherwise, and also
            // theDflt when there is no config.
            return Util.isBlank(itsConfig.PrimaryKeySQLErrorCode, theDflt);
        }
        else {
            return theDflt;
        }
    }

    
    
    /**
     * If not set, assumes it is safe
     * @return
     */
    public final boolean safeInsertMode() {
        // Only a missing setting or "safe" (any case) counts as safe; every other value, including
        // an empty string, gives false.
        if (itsConfig.InsertMode == null) {
            return true;
        }
        else if (itsConfig.InsertMode.equalsIgnoreCase("safe")) {
            return true;
        }
        else {
            return false;
        }
    }

    
    
    public final String getDefaultSchema() {
        return itsConfig.DefaultSchema;
    }

    
    
    public final void setDefaultSchema(String theDefaultSchema) {
        // This changes the shared config object, which affects every handler built from it.
        itsConfig.DefaultSchema = theDefaultSchema;
    }

    
    
    /**
     * Get the mapping from resource database connection parameters
     * @return
     */
    public final Properties getProperties() throws ApplicationException {
        Properties rc = new Properties();

        if (itsConfig != null
        &&  !Util.isBlank(itsConfig.DbProps)) {
            // Retrieve raw properties data e.g. property1=value1,prop2=value2 etc
            String strDBProps[] = Util.getColumns(itsConfig.DbProps, ',');
            // Make sure raw properties are valid
            if (strDBProps != null) {
                for(int i = 0; i < strDBProps.length; i++) {
                    Util_Logger.debug(logger, "Adding DB property " + strDBProps[i]);
                    String strRawProp[] = Util.getColumns(strDBProps[i], '=');
                    rc.put(strRawProp[0], strRawProp[1]);
                }
            }
        }
        return rc;
    }

    
    
    /**
     * Map a SQL column type to its JDBC type id, VARCHAR by default
     * @param theFieldType
     * @return
     */
    public int maptoFieldTypeId(String theFieldType) {
        // The base class maps every type name to VARCHAR. Subclasses override this to give real
        // type ids.
        return java.sql.Types.VARCHAR;
    }

    
    
    /**
     * Escape single quotes 
     * @param theField
     * @return
     */
    public final String escapeString(String theField) {
        // Doubling quotes makes the text safe only inside a single-quoted SQL literal, e.g.
        // O'Brien becomes O''Brien.
        return Util.replaceAll(theField, "'", "''");
    }

    
    
}
