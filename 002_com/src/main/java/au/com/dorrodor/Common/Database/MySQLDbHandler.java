/*
 * Adapts the shared DbHandler to MySQL and MariaDB by returning dialect SQL fragments, such as
 * current time, date arithmetic, literals, row limits and concatenation, for callers to splice
 * into statements. It also runs its own metadata queries against INFORMATION_SCHEMA for columns,
 * primary keys and space usage, and reads MariaDB sequences. getColumnList passes each column's
 * type name through maptoFieldTypeId, and the resulting JDBC type id then decides
 * getDateFieldFormat and getSqlPreparedStatementFormat. The metadata and sequence methods catch
 * SQLException and pass it to Util_Logger.error along with the table or sequence name.
 */
package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database handler for MySQL and MariaDB. A schema is a MySQL database.
 */
public class MySQLDbHandler extends DbHandler {

    private static Logger logger = LoggerFactory.getLogger(MySQLDbHandler.class);

    /**
     * MySQL's error number for a duplicate entry, kept as text because isPrimaryKeyViolation
     * compares strings after passing it through getPrimaryKeySQLErrorCode.
     */
    private static final String DUPLICATE_KEY_ERROR_CODE = "1062";

    public MySQLDbHandler(DatabaseConfig theConfig, String theAppName, String theAppVersion) throws ApplicationException {
        super(theConfig, theAppName, theAppVersion);
    }

    @Override
    public void afterConnect(Connection conn) throws SQLException {
        // Nothing to set up
    }

    @Override
    public boolean isValid(Connection conn) {
        try {
            // The JDBC timeout is in seconds, so a dead server makes this wait up to 10 seconds.
            // An exception is reported as an unusable connection rather than propagated.
            return conn.isValid(10);
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Columns keyed by upper-case name, in column order
     */
    @Override
    public Map<String, DbHandlerField> getColumnList(Connection theConn, String theSchema, String theTable) throws ApplicationException {
        // LinkedHashMap keeps the ORDER BY ORDINAL_POSITION order, so iterating the map gives
        // columns in table order.
        Map<String, DbHandlerField> rc = new LinkedHashMap<>();
        // COALESCE takes the first size that applies: character length for strings, precision for
        // numbers and for datetimes, else 0. For example, VARCHAR(40) gives 40, and DECIMAL(10,2)
        // gives 10 with scale 2. The getInformationSchemaPredicate text is concatenated straight
        // after the table condition.
        try (PreparedStatement stmt = theConn.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE, "
                + "COALESCE(CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, DATETIME_PRECISION, 0), COALESCE(NUMERIC_SCALE, 0), ORDINAL_POSITION "
                + "FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ?" + getInformationSchemaPredicate(null, theSchema)
                + " ORDER BY ORDINAL_POSITION")) {
            stmt.setString(1, theTable);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // The type name is upper-cased before mapping. The field keeps the column name
                    // as the server returns it, while the map key is upper-cased, so "OrderId" is
                    // stored under "ORDERID".
                    String type = rs.getString(2).toUpperCase();
                    rc.put(rs.getString(1).toUpperCase(), new DbHandlerField(rs.getString(1), type, maptoFieldTypeId(type),
                                                                            rs.getInt(3), rs.getInt(4), rs.getInt(5)));
                }
            }
        } catch (SQLException e) {
            Util_Logger.error(logger, "Error reading columns of " + getTableReference(theSchema, theTable) + ": " + e.getMessage(), e);
        }
        return rc;
    }

    @Override
    public List<String> getPkList(Connection theConn, String theSchema, String theTable) throws ApplicationException {
        List<String> rc = new ArrayList<>();
        // MySQL names every primary key constraint 'PRIMARY'. Ordering by ORDINAL_POSITION returns
        // a composite key's columns in key order.
        try (PreparedStatement stmt = theConn.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE "
                + "WHERE CONSTRAINT_NAME = 'PRIMARY' AND TABLE_NAME = ?" + getInformationSchemaPredicate(null, theSchema)
                + " ORDER BY ORDINAL_POSITION")) {
            stmt.setString(1, theTable);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Upper-cased like the keys of getColumnList, so the two results can be
                    // matched.
                    rc.add(rs.getString(1).toUpperCase());
                }
            }
        } catch (SQLException e) {
            Util_Logger.error(logger, "Error reading primary key of " + getTableReference(theSchema, theTable) + ": " + e.getMessage(), e);
        }
        return rc;
    }

    /**
     * Next value of a sequence (MariaDB CREATE SEQUENCE)
     */
    @Override
    public long getSequence(Connection theConn, String theSchema, String theSequenceName) throws ApplicationException {
        // Stays 0 when the query returns no row.
        long rc = 0;
        try (Statement stmt = theConn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT NEXTVAL(" + getTableReference(theSchema, theSequenceName) + ")")) {
            if (rs.next()) {
                rc = rs.getLong(1);
            }
        } catch (SQLException e) {
            Util_Logger.error(logger, "Error reading sequence " + theSequenceName + ": " + e.getMessage(), e);
        }
        return rc;
    }

    @Override
    public String getCurrentDateTime() {
        // Millisecond precision, matching the DATETIME(3) literals from getSqlDate.
        return "NOW(3)";
    }

    @Override
    public String getNoTable() {
        // Lets a SELECT that reads no table keep a FROM clause.
        return "FROM DUAL";
    }

    @Override
    public String getCurrentUser() {
        return "CURRENT_USER()";
    }

    @Override
    public String getCurrentSchema() {
        return "DATABASE()";
    }

    /**
     * Space of each schema: used is data plus indexes, total adds the free space held by tables
     */
    @Override
    public List<DbSpaceStats> getSpaceUsage() throws ApplicationException {
        List<DbSpaceStats> rc = new ArrayList<>();
        Connection conn = null;
        try {
            // Borrowed from DbManager's pool; the finally block hands it back whether the query
            // succeeded or failed.
            conn = DbManager.getDbConnection();
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT TABLE_SCHEMA, SUM(DATA_LENGTH + INDEX_LENGTH), SUM(DATA_LENGTH + INDEX_LENGTH + DATA_FREE) "
                         + "FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'" + getTablespaceToReportSQL("AND", "TABLE_SCHEMA")
                         + " GROUP BY TABLE_SCHEMA ORDER BY TABLE_SCHEMA")) {
                while (rs.next()) {
                    DbSpaceStats stats = new DbSpaceStats(rs.getString(1));
                    stats.setUsedBytes(rs.getLong(2));
                    stats.setTotalBytes(rs.getLong(3));
                    rc.add(stats);
                }
            }
        } catch (Exception e) {
            Util_Logger.error(logger, "Error reading database space usage: " + e.getMessage(), e);
        } finally {
            DbManager.freeDbConnection(conn);
        }
        return rc;
    }

    /**
     * A date literal with milliseconds, or NULL
     */
    @Override
    public String getSqlDate(Date theDate) {
        if (theDate == null) {
            // An unquoted SQL NULL keyword, so the result can stand anywhere a literal can.
            return "NULL";
        }
        // The CAST keeps the milliseconds that the text carries.
        return "CAST('" + Util.dateToStr(theDate, "yyyy-MM-dd HH:mm:ss.SSS") + "' AS DATETIME(3))";
    }

    /**
     * A date held as text in the database date format
     */
    @Override
    public String getSqlDate(String theDate) {
        // Blank text, not only null, becomes NULL. Otherwise the text must match getDbDateFormat,
        // which STR_TO_DATE uses to parse it.
        if (Util.isBlank(theDate)) {
            return "NULL";
        }
        return "STR_TO_DATE('" + escapeString(theDate) + "','" + getDbDateFormat() + "')";
    }

    @Override
    public String ifNull(String theField, String theDflt) {
        // With no default, the field is returned bare, without an IFNULL wrapper.
        if (theDflt == null) {
            return theField;
        }
        return "IFNULL(" + theField + "," + theDflt + ")";
    }

    /**
     * theColumns is the statement after SELECT (columns, FROM and WHERE) and theTable its order,
     * e.g. ("* from T", "ID desc", 10) gives "select * from T order by ID desc limit 10".
     */
    @Override
    public String getSqlRowLimited(String theColumns, String theTable, int theRows) {
        StringBuilder rc = new StringBuilder("select ");
        rc.append(theColumns);
        // A blank order skips ORDER BY, but the limit is always added. A theRows of 0 gives "limit
        // 0" and no rows.
        if (!Util.isBlank(theTable)) {
            rc.append(" order by ");
            rc.append(theTable);
        }
        rc.append(" limit ");
        rc.append(theRows);
        return rc.toString();
    }

    @Override
    public String getBitOperator(String theLeft, String theRight) {
        // Bitwise AND, parenthesised so it binds as one operand inside a larger expression.
        return "(" + theLeft + " & " + theRight + ")";
    }

    /**
     * Rounds up to the next whole multiple of theInterval minutes within the day, e.g. 10:07 with
     * 15 gives 10:15, and any time after midnight with 1440 gives the next midnight.
     */
    @Override
    public String getSqlDateRoundUp(String theDate, int theInterval) throws Exception {
        // A zero interval would divide by zero in the generated SQL.
        if (theInterval <= 0) {
            throw new Exception("Invalid interval " + theInterval + " to round up a date");
        }
        // Tracing 10:07 with 15: TIME_TO_SEC gives 36420, divided by 900 gives 40.47, CEIL gives
        // 41, and 41 times 15 is 615 minutes, which is 10:15 after midnight. An exact 10:00 stays
        // 10:00. theDate appears twice in the output, so it is evaluated twice.
        return "DATE_ADD(DATE(" + theDate + "), INTERVAL CEIL(TIME_TO_SEC(" + theDate + ")/" + (theInterval * 60) + ")*"
               + theInterval + " MINUTE)";
    }

    /**
     * Seconds from theLeftDate to theRightDate
     */
    @Override
    public String getSqlDateDiffInSecs(String theLeftDate, String theRightDate) throws Exception {
        // The result is right minus left, so it is positive when theRightDate is later. For
        // example, 10:00:00 to 10:01:30 gives 90.
        return "TIMESTAMPDIFF(SECOND," + theLeftDate + "," + theRightDate + ")";
    }

    /**
     * Adds theInterval (a number or an expression, with its sign) of the Calendar unit theSign,
     * e.g. ("d", "-5", Calendar.MINUTE) gives "DATE_ADD(d, INTERVAL (-5) MINUTE)".
     */
    @Override
    public String getSqlDateAdd(String theDateColumn, String theInterval, int theSign) throws Exception {
        String unit;
        // Only these Calendar fields are accepted; any other, such as WEEK_OF_YEAR or MILLISECOND,
        // throws.
        switch (theSign) {
            case Calendar.SECOND:
                unit = "SECOND";
                break;
            case Calendar.MINUTE:
                unit = "MINUTE";
                break;
            // HOUR and HOUR_OF_DAY both mean an hour when adding.
            case Calendar.HOUR:
            case Calendar.HOUR_OF_DAY:
                unit = "HOUR";
                break;
            case Calendar.DATE:
                unit = "DAY";
                break;
            case Calendar.MONTH:
                unit = "MONTH";
                break;
            case Calendar.YEAR:
                unit = "YEAR";
                break;
            default:
                throw new Exception("Unsupported date unit " + theSign);
        }
        // Parentheses let theInterval be a negative number or an expression.
        return "DATE_ADD(" + theDateColumn + ", INTERVAL (" + theInterval + ") " + unit + ")";
    }

    @Override
    public boolean isPrimaryKeyViolation(SQLException theSqle) {
        // getErrorCode returns an int, so it is turned into text for the comparison.
        return Integer.toString(theSqle.getErrorCode()).equals(getPrimaryKeySQLErrorCode(DUPLICATE_KEY_ERROR_CODE));
    }

    /**
     * Date and time columns take text in the Java timestamp format
     */
    @Override
    public String getDateFieldFormat(DbHandlerField theField) {
        // Keyed on the type id from maptoFieldTypeId, so TIME and other unmapped types get null.
        switch (theField.getFieldTypeId()) {
            case Types.DATE:
            case Types.TIMESTAMP:
                return getJavaTimestampFormat();
            default:
                return null;
        }
    }

    /**
     * A plain parameter; date and time values are bound as timestamps
     */
    @Override
    public DbPreparedStatementParam getSqlPreparedStatementFormat(DbHandlerField theField) {
        // DATE columns are bound as TIMESTAMP, in line with getDateFieldFormat giving them the
        // timestamp format.
        if (theField.getFieldTypeId() == Types.DATE) {
            return new DbPreparedStatementParam("?", Types.TIMESTAMP);
        }
        return new DbPreparedStatementParam("?", theField.getFieldTypeId());
    }

    @Override
    public String concatStr(String left, String right) {
        // MySQL's CONCAT returns NULL when either argument is NULL.
        return "CONCAT(" + left + "," + right + ")";
    }

    @Override
    public int maptoFieldTypeId(String theFieldType) {
        // Matching ignores case. DOUBLE maps to REAL, MEDIUMINT to INTEGER, and every unlisted
        // type, such as VARCHAR, TEXT or TIME, falls to VARCHAR.
        switch (theFieldType.toUpperCase()) {
            case "CHAR":
                return Types.CHAR;
            case "INT":
            case "INTEGER":
            case "MEDIUMINT":
                return Types.INTEGER;
            case "BIGINT":
                return Types.BIGINT;
            case "SMALLINT":
                return Types.SMALLINT;
            case "TINYINT":
                return Types.TINYINT;
            case "DECIMAL":
                return Types.DECIMAL;
            case "NUMERIC":
                return Types.NUMERIC;
            case "FLOAT":
                return Types.FLOAT;
            case "DOUBLE":
            case "REAL":
                return Types.REAL;
            case "DATE":
                return Types.DATE;
            case "DATETIME":
            case "TIMESTAMP":
                return Types.TIMESTAMP;
            default:
                return Types.VARCHAR;
        }
    }
}
