/*
 * Manages the application's JDBC access through static state. initDbPool creates the configured
 * DbHandler by reflection, plus a commons-pool2 pool whose connections that handler creates and
 * validates; getDbConnection and freeDbConnection borrow and return those connections. The object
 * mapping reads table metadata through DbHandlerMetadataManager's cache and pairs columns with
 * fields using normalise. It builds insert and update SQL with ? parameters that bindValue fills,
 * while readObjects fills objects by result column label. initDbPool must run before any
 * connection or mapping call, because those calls use itsPool and itsDbHandler.
 */
package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.AppConfiguration;
import au.com.dorrodor.Common.Application.ConfigurationValueResolver;
import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.Reader;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's database: a pool of connections made by the configured DbHandler, and
 * mapping between table rows and objects. A column maps to the field of the same name, ignoring
 * case and underscores (column START_DATE to field StartDate); columns or fields without a match
 * are left out.
 */
public class DbManager {

    private static Logger logger = LoggerFactory.getLogger(DbManager.class);

    /**
     * Assigned together with the pool in initDbPool and null before that; getMapper, updateObject
     * and runScript read it.
     */
    private static DbHandler itsDbHandler;

    /**
     * Replaced as a whole by initDbPool; null before the first call, which makes getDbConnection
     * throw.
     */
    private static GenericObjectPool<Connection> itsPool;

    /**
     * Load database configuration from properties
     */
    public static DatabaseConfig loadConfigFromProperties(Properties p) {
        // Starts from the DatabaseConfig defaults, so a property that is not set keeps its
        // default: with no db_pool_size the pool size stays 10.
        DatabaseConfig rc = new DatabaseConfig();
        rc.Handler = Util.getProperty(p, "db_handler", rc.Handler);
        rc.Driver = Util.getProperty(p, "db_driver", rc.Driver);
        rc.URL = Util.getProperty(p, "db_url", null);
        rc.User = Util.getProperty(p, "db_user", null);
        rc.Password = Util.getProperty(p, "db_password", null);
        rc.PasswordEncrypted = Util.getProperty(p, "db_password_encrypted", "false").equalsIgnoreCase("true");
        // A db_pool_size that is not an integer throws NumberFormatException here.
        rc.PoolSize = Integer.parseInt(Util.getProperty(p, "db_pool_size", rc.PoolSize.toString()));
        rc.DefaultSchema = Util.getProperty(p, "db_schema_default", null);
        rc.DbConnInitSQL = Util.getProperty(p, "db_conn_init_sql", null);
        rc.DbProps = Util.getProperty(p, "db_props", null);
        rc.JavaDateFormat = Util.getProperty(p, "java_date_format", rc.JavaDateFormat);
        // The fallback is the JavaDateFormat just read, so setting only java_date_format makes it
        // the timestamp format too; db_timestamp_format follows db_date_format in the same way.
        rc.JavaTimestampFormat = Util.getProperty(p, "java_timestamp_format", rc.JavaDateFormat);
        rc.DbDateFormat = Util.getProperty(p, "db_date_format", rc.DbDateFormat);
        rc.DbTimestampFormat = Util.getProperty(p, "db_timestamp_format", rc.DbDateFormat);
        rc.InsertMode = Util.getProperty(p, "db_insert_mode", null);
        rc.PrimaryKeySQLErrorCode = Util.getProperty(p, "db_primary_key_sql_error_code", null);
        String tablespaces = Util.getProperty(p, "db_tablespaces_to_report", null);
        if (!Util.isBlank(tablespaces)) {
            rc.DbTablespacesToReport = Util.getColumns(tablespaces, ',');
        }
        return rc;
    }

    /**
     * Create the database handler named in the configuration and its connection pool
     */
    public static synchronized void initDbPool(AppConfiguration theConfig) throws Exception {
        DatabaseConfig config = theConfig.Database;
        // URL is the only setting that has no default; without it no handler or pool is built.
        if (config == null || Util.isBlank(config.URL)) {
            throw new Exception("Missing database configuration");
        }
        // The handler class needs a public constructor taking (DatabaseConfig, String, String),
        // which receives the configuration and the application name and version.
        DbHandler handler = (DbHandler)Class.forName(config.Handler)
                .getConstructor(DatabaseConfig.class, String.class, String.class)
                .newInstance(config, theConfig.AppName, theConfig.AppVersion);

        // The factory defines each connection's life: create asks the handler for a new
        // connection, validateObject asks the handler whether it is still usable, passivateObject
        // runs when a connection is returned, and destroyObject closes it.
        GenericObjectPool<Connection> pool = new GenericObjectPool<>(new BasePooledObjectFactory<Connection>() {
            @Override
            public Connection create() throws Exception {
                return handler.getConnection();
            }

            @Override
            public PooledObject<Connection> wrap(Connection theConn) {
                return new DefaultPooledObject<>(theConn);
            }

            @Override
            public boolean validateObject(PooledObject<Connection> theConn) {
                return handler.isValid(theConn.getObject());
            }

            @Override
            public void passivateObject(PooledObject<Connection> theConn) throws Exception {
                // A connection goes back without work left uncommitted by its last user
                if (!theConn.getObject().getAutoCommit()) {
                    theConn.getObject().rollback();
                }
            }

            @Override
            public void destroyObject(PooledObject<Connection> theConn) throws Exception {
                // Closes the physical connection when the pool discards it, for example after a
                // failed validation or when the pool is closed.
                theConn.getObject().close();
            }
        });
        // Max total and max idle are both PoolSize, so returned connections stay open for reuse
        // instead of being closed. With the pool's default settings, a borrow waits while all
        // PoolSize connections are out.
        pool.setMaxTotal(config.PoolSize);
        pool.setMaxIdle(config.PoolSize);
        // Each borrow runs validateObject first; a connection the handler rejects is destroyed and
        // the pool tries another one.
        pool.setTestOnBorrow(true);

        // The old pool is closed only after the new handler and pool are built; if the handler
        // constructor throws, the earlier pool and handler stay in use.
        if (itsPool != null) {
            itsPool.close();
        }
        itsDbHandler = handler;
        itsPool = pool;
        Util_Logger.info(logger, "Initialised database pool of " + config.PoolSize + " connections to " + config.URL);
    }

    public static DbHandler getDbHandler() {
        return itsDbHandler;
    }

    /**
     * A connection from the pool, with auto-commit off; give it back with freeDbConnection
     */
    public static Connection getDbConnection() throws Exception {
        if (itsPool == null) {
            throw new Exception("Database pool is not initialised");
        }
        return itsPool.borrowObject();
    }

    /**
     * Give a connection back to the pool; one that is not from the pool is closed
     */
    public static void freeDbConnection(Connection theConn) {
        // Accepting null lets finally blocks release a connection that was never obtained, as
        // AppDatabaseUpgrade does.
        if (theConn == null) {
            return;
        }
        try {
            // returnObject throws for a connection that did not come from the pool, or that was
            // already returned. The catch then closes that connection instead.
            itsPool.returnObject(theConn);
        } catch (Exception e) {
            try {
                theConn.close();
            } catch (Exception e1) {
                Util_Logger.warning(logger, "Error closing database connection: " + e1.getMessage());
            }
        }
    }

    public static void freeDbConnection(Connection theConn, Statement theStmt) {
        freeDbConnection(theConn, theStmt, null);
    }

    /**
     * The result set is closed before its statement; a failure while closing is only logged, and
     * the connection is still handed back.
     */
    public static void freeDbConnection(Connection theConn, Statement theStmt, ResultSet theRset) {
        try {
            if (theRset != null) {
                theRset.close();
            }
            if (theStmt != null) {
                theStmt.close();
            }
        } catch (Exception e) {
            Util_Logger.warning(logger, "Error closing database statement: " + e.getMessage());
        }
        freeDbConnection(theConn);
    }

    /**
     * Read a date column, null when the column is null
     */
    public static Date readDate(ResultSet theRset, String theColumn) throws SQLException {
        // Read as a timestamp so the time of day is kept, then copied to a plain java.util.Date.
        Timestamp ts = theRset.getTimestamp(theColumn);
        return ts == null ? null : new Date(ts.getTime());
    }

    /**
     * Run a query and build one object per row with the reader
     */
    public static <T> List<T> selectObjects(Connection theConn, String theSQL, DbQueryResultsReader<T> theReader) throws Exception {
        List<T> rc = new ArrayList<>();
        try (Statement stmt = theConn.createStatement(); ResultSet rs = stmt.executeQuery(theSQL)) {
            while (rs.next()) {
                // The reader is called once per row, with the cursor on that row, and each result
                // is added in row order.
                rc.add(theReader.loadFromRset(rs));
            }
        }
        return rc;
    }

    /**
     * Run a query of the given table and fill one object of theClass per row, field by column
     */
    public static <T> List<T> selectObjects(Connection theConn, Class<T> theClass, String theSchema, String theTable, String theSQL) throws Exception {
        try (Statement stmt = theConn.createStatement(); ResultSet rs = stmt.executeQuery(theSQL)) {
            return readObjects(rs, theClass);
        }
    }

    /**
     * Run a query whose ? parameters theParams sets, and build one object per row with the reader
     */
    public static <T> List<T> selectObjects(Connection theConn, String theSQL, DbQuerySetParams theParams, DbQueryResultsReader<T> theReader) throws Exception {
        List<T> rc = new ArrayList<>();
        try (PreparedStatement stmt = theConn.prepareStatement(theSQL)) {
            theParams.setParameters(stmt);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    rc.add(theReader.loadFromRset(rs));
                }
            }
        }
        return rc;
    }

    /**
     * Run a query of the given table whose ? parameters theParams sets, and fill one object of
     * theClass per row, field by column
     */
    public static <T> List<T> selectObjects(Connection theConn, Class<T> theClass, String theSchema, String theTable, String theSQL, DbQuerySetParams theParams) throws Exception {
        try (PreparedStatement stmt = theConn.prepareStatement(theSQL)) {
            theParams.setParameters(stmt);
            try (ResultSet rs = stmt.executeQuery()) {
                return readObjects(rs, theClass);
            }
        }
    }

    private static <T> List<T> readObjects(ResultSet rs, Class<T> theClass) throws Exception {
        List<T> rc = new ArrayList<>();
        Map<String, Field> fields = getFields(theClass);
        ResultSetMetaData md = rs.getMetaData();
        // Indexed from 1 like JDBC columns, so slot 0 is unused. Every column label is matched to
        // a field once, before any row is read; per row only array lookups remain.
        Field[] columnFields = new Field[md.getColumnCount() + 1];
        for (int i = 1; i <= md.getColumnCount(); i++) {
            // Uses the column label, so an alias such as "select START_DATE as Begin" maps to a
            // field named begin. START_DATE itself normalises to STARTDATE, which matches
            // startDate or Start_Date.
            columnFields[i] = fields.get(normalise(md.getColumnLabel(i)));
        }
        while (rs.next()) {
            T obj = newObject(theClass);
            for (int i = 1; i < columnFields.length; i++) {
                Field field = columnFields[i];
                if (field != null) {
                    Object value = readValue(rs, i, field.getType());
                    // A SQL null is not written into a primitive field, because Field.set would
                    // throw; such fields keep the value the no-argument constructor gave them, for
                    // example 0.
                    if (value != null || !field.getType().isPrimitive()) {
                        field.set(obj, value);
                    }
                }
            }
            rc.add(obj);
        }
        return rc;
    }

    public static <T> int insertObject(Connection theConn, Class<T> theClass, String theSchema, String theTable, T theObject) throws Exception {
        List<T> objects = new ArrayList<>();
        objects.add(theObject);
        // Runs as a one-row batch; element 0 is that row's update count.
        return insertObjects(theConn, theClass, theSchema, theTable, objects)[0];
    }

    /**
     * Insert the objects in one batch; the row count of each
     */
    public static <T> int[] insertObjects(Connection theConn, Class<T> theClass, String theSchema, String theTable, List<T> theObjects) throws Exception {
        // Only table columns that have a matching field appear in the insert, so the database
        // supplies defaults for the other columns. With mapped columns ID and NAME the statement
        // becomes "insert into <table> (ID,NAME) values (?,?)".
        DbTableMapper mapper = getMapper(theConn, theClass, theSchema, theTable);
        StringBuilder sql = new StringBuilder("insert into ").append(mapper.TableName).append(" (");
        StringBuilder values = new StringBuilder();
        String sep = "";
        for (DbTableMapperColumn column : mapper.Columns.values()) {
            sql.append(sep).append(column.ColumnName);
            values.append(sep).append("?");
            sep = ",";
        }
        sql.append(") values (").append(values).append(")");
        try (PreparedStatement stmt = theConn.prepareStatement(sql.toString())) {
            for (T obj : theObjects) {
                int idx = 1;
                // This loop and the SQL-building loop walk the same Columns map, so the
                // placeholders and the bound values line up.
                for (DbTableMapperColumn column : mapper.Columns.values()) {
                    bindValue(stmt, idx++, column, obj);
                }
                stmt.addBatch();
            }
            // Returns one count per object; nothing is committed here, so the caller commits or
            // rolls back.
            return stmt.executeBatch();
        }
    }

    /**
     * Update the row with the object's primary key; the number of rows updated
     */
    public static <T> int updateObject(Connection theConn, Class<T> theClass, String theSchema, String theTable, T theObject) throws Exception {
        DbTableMapper mapper = getMapper(theConn, theClass, theSchema, theTable);
        List<DbTableMapperColumn> keys = new ArrayList<>();
        List<DbTableMapperColumn> values = new ArrayList<>();
        // Splits the mapped columns into key and non-key columns, using the primary-key flag that
        // DbHandlerMetadataManager sets when it caches the table.
        for (DbTableMapperColumn column : mapper.Columns.values()) {
            (column.Definition.getIsPrimaryKey() ? keys : values).add(column);
        }
        List<String> pkList = DbHandlerMetadataManager.getInstance().getMetadata(theConn, getDbHandler(), theSchema, theTable).getPkList();
        // Every primary key column must map to a field. For a key of (ORDER_ID, LINE_NO) and a
        // class with only OrderId, keys has 1 entry against 2 and the method throws. This means no
        // update runs with a partial where clause, and tables without a primary key are refused.
        if (pkList.isEmpty() || keys.size() != pkList.size()) {
            throw new Exception("Unable to update " + mapper.TableName + " from " + theClass.getSimpleName() + ", its primary key does not map to the object");
        }
        // For example: "update <table> set NAME = ?, QTY = ? where ORDER_ID = ? and LINE_NO = ?".
        StringBuilder sql = new StringBuilder("update ").append(mapper.TableName).append(" set ");
        String sep = "";
        for (DbTableMapperColumn column : values) {
            sql.append(sep).append(column.ColumnName).append(" = ?");
            sep = ", ";
        }
        sql.append(" where ");
        sep = "";
        for (DbTableMapperColumn column : keys) {
            sql.append(sep).append(column.ColumnName).append(" = ?");
            sep = " and ";
        }
        // The keys are appended after the non-key columns, so binding fills the set placeholders
        // first and the where placeholders last, matching the SQL.
        values.addAll(keys);
        try (PreparedStatement stmt = theConn.prepareStatement(sql.toString())) {
            int idx = 1;
            for (DbTableMapperColumn column : values) {
                bindValue(stmt, idx++, column, theObject);
            }
            // Returns 0 when no row has the object's key; upsertObject relies on this to decide
            // whether to insert.
            return stmt.executeUpdate();
        }
    }

    /**
     * Update the object's row, or insert it when there is none; the number of rows updated (0 when
     * inserted)
     */
    public static <T> int upsertObject(Connection theConn, Class<T> theClass, String theSchema, String theTable, T theObject) throws Exception {
        int rc = updateObject(theConn, theClass, theSchema, theTable, theObject);
        // An update count of 0 triggers the insert, so the return value is 0 for an inserted row
        // and otherwise the number of rows updated.
        if (rc == 0) {
            insertObject(theConn, theClass, theSchema, theTable, theObject);
        }
        return rc;
    }

    /**
     * Each object is upserted separately, one update and possibly one insert per object, rather
     * than as a batch; rc[i] belongs to theObjects.get(i).
     */
    public static <T> int[] upsertObjects(Connection theConn, Class<T> theClass, String theSchema, String theTable, List<T> theObjects) throws Exception {
        int[] rc = new int[theObjects.size()];
        for (int i = 0; i < rc.length; i++) {
            rc[i] = upsertObject(theConn, theClass, theSchema, theTable, theObjects.get(i));
        }
        return rc;
    }

    /**
     * Run a SQL script file, stopping at the first statement that fails
     * @param theConn connection to use
     * @param theScriptFile script file
     * @param theTerminator a line holding only this ends a statement, as does a line ending with ;
     * @param theAutoCommit commit each statement; null keeps the connection's setting
     * @param theIgnorePkViolations skip statements that break a primary key or other constraint
     * @param theResolver resolves ${...} variables in each statement, may be null
     * @param theDebug print each statement as resolved
     */
    public static void runScript(Connection theConn, String theScriptFile, String theTerminator, Boolean theAutoCommit,
                                 boolean theIgnorePkViolations, ConfigurationValueResolver theResolver, boolean theDebug) throws Exception {
        // A null theAutoCommit passes the connection's current auto-commit setting to the runner.
        DbScriptRunner runner = new DbScriptRunner(theConn, theAutoCommit == null ? theConn.getAutoCommit() : theAutoCommit, true);
        runner.setFullLineDelimiter(theTerminator);
        runner.setIgnorePKViolations(theIgnorePkViolations);
        runner.setVariableResolver(theResolver);
        runner.setDebug(theDebug);
        DbHandler handler = getDbHandler();
        // Code block delimiters are set only when a handler exists and defines a block begin; with
        // no initialised pool the handler is null and the script still runs.
        if (handler != null && handler.getCodeBlockBegin() != null) {
            runner.setCodeBlock(handler.getCodeBlockDeclare(), handler.getCodeBlockBegin(), handler.getCodeBlockEnd());
        }
        // The script is read as UTF-8, and the reader is closed even when a statement fails.
        try (Reader reader = Files.newBufferedReader(Paths.get(theScriptFile), StandardCharsets.UTF_8)) {
            runner.runScript(reader);
        }
    }

    /**
     * The table's columns that have a field in theClass, in column order
     */
    private static DbTableMapper getMapper(Connection theConn, Class<?> theClass, String theSchema, String theTable) throws Exception {
        // Metadata comes from the cache, so a column added after the table's first use is not
        // mapped until the cache is cleared.
        DbHandlerMetadata metadata = DbHandlerMetadataManager.getInstance().getMetadata(theConn, getDbHandler(), theSchema, theTable);
        Map<String, Field> fields = getFields(theClass);
        DbTableMapper rc = new DbTableMapper();
        rc.TableName = getDbHandler().getTableReference(theSchema, theTable);
        rc.ClassName = theClass;
        for (DbHandlerField definition : metadata.getColumnList().values()) {
            // The column name is normalised the same way as the field names: column ORDER_ID is
            // looked up as ORDERID and matches field orderId.
            Field field = fields.get(normalise(definition.getFieldName()));
            if (field != null) {
                DbTableMapperColumn column = new DbTableMapperColumn();
                column.ColumnName = definition.getFieldName();
                column.objectProperty = field;
                column.Definition = definition;
                rc.Columns.put(column.ColumnName, column);
            }
        }
        return rc;
    }

    /**
     * The instance fields of a class and its superclasses, by normalised name
     */
    private static Map<String, Field> getFields(Class<?> theClass) {
        Map<String, Field> rc = new HashMap<>();
        for (Field field : ObjectUtilities.getInheritedPrivateFields(theClass)) {
            // Static and compiler-generated fields are never mapped; the rest are made accessible
            // so that private fields can be read and set.
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                // When two fields normalise to the same name, such as start_date and StartDate,
                // only the first one that getInheritedPrivateFields returns is kept.
                rc.putIfAbsent(normalise(field.getName()), field);
            }
        }
        return rc;
    }

    private static String normalise(String theName) {
        // Removes underscores and upper-cases the name: "START_DATE" and "startDate" both become
        // "STARTDATE".
        return theName.replace("_", "").toUpperCase();
    }

    private static <T> T newObject(Class<T> theClass) throws Exception {
        // The class needs a no-argument constructor of any visibility; without one,
        // NoSuchMethodException is thrown.
        java.lang.reflect.Constructor<T> ctor = theClass.getDeclaredConstructor();
        ctor.setAccessible(true);
        return ctor.newInstance();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object readValue(ResultSet theRset, int theColumn, Class<?> theType) throws SQLException {
        Object rc;
        // The check is an exact match on java.util.Date; subclasses such as java.sql.Timestamp
        // fall through to getObject.
        if (theType == Date.class) {
            Timestamp ts = theRset.getTimestamp(theColumn);
            rc = ts == null ? null : new Date(ts.getTime());
        } else if (theType.isEnum()) {
            String name = theRset.getString(theColumn);
            // Enums are stored by constant name, which matches bindValue; a name that is not one
            // of the constants throws IllegalArgumentException.
            rc = name == null ? null : Enum.valueOf((Class<Enum>)theType, name);
        } else {
            // wrap() turns a primitive field type into its wrapper, for example int into Integer,
            // so getObject receives a class it can convert to.
            rc = theRset.getObject(theColumn, MethodType.methodType(theType).wrap().returnType());
        }
        // wasNull is checked after the read, so a SQL null comes back as null even when the driver
        // supplied a substitute value.
        return theRset.wasNull() ? null : rc;
    }

    private static void bindValue(PreparedStatement theStmt, int theIdx, DbTableMapperColumn theColumn, Object theObject) throws Exception {
        Object value = theColumn.objectProperty.get(theObject);
        if (value == null) {
            // A null is bound with the column's JDBC type id from the cached metadata.
            theStmt.setNull(theIdx, theColumn.Definition.getFieldTypeId());
        } else if (value instanceof Date && !(value instanceof Timestamp)) {
            theStmt.setTimestamp(theIdx, new Timestamp(((Date)value).getTime()));
        } else if (value instanceof Enum) {
            // Enums are written by name(), which is what readValue converts back with
            // Enum.valueOf.
            theStmt.setString(theIdx, ((Enum<?>)value).name());
        } else {
            theStmt.setObject(theIdx, value);
        }
    }
}
