/*
 * Checks both SQL builders that pdrLoaderSQLBuilderFactory returns, running their statements on a
 * real MariaDB table. The first builder is the one chosen with no sql_builder setting, the second
 * the one for 'default'. Both use one pooled connection, one record for BUILDER_ROWS, and mappings
 * built from that table's metadata. Each builder prepares a statement, binds rows, runs its batch
 * and is reset with initBatch. The final contents show how each handles a repeated key: the first
 * insert is kept, later inserts of that key add nothing, and the update applies.
 */
package au.com.dranedex.Pdr.Loader.Processor;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Application.AppConfiguration;
import au.com.dorrodor.Common.Database.DatabaseConfig;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecord;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecordMapping;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The SQL builders that the factory picks, their insert and update statements run on MariaDB.
 */
class pdrLoaderSQLBuilderTest
{
    @Test
    void factoryPicksTheBuilderWhoseStatementsRunOnMariaDB() throws Exception
    {
        // The database is recreated each run so the table starts empty.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/?user=root"); Statement s = c.createStatement())
        {
            s.execute("drop database if exists loader_builder");
            s.execute("create database loader_builder");
            // ID is the primary key that the repeated rows collide on.
            s.execute("create table loader_builder.BUILDER_ROWS (ID INT PRIMARY KEY, NAME VARCHAR(10), SEEN DATETIME)");
        }
        AppConfiguration config = new AppConfiguration();
        config.AppName = "test";
        config.Database = new DatabaseConfig();
        // as conf/pdrLoader.properties: the bulk batch protocol refuses insert ... select
        config.Database.URL = "jdbc:mariadb://127.0.0.1:3306/loader_builder?user=root&useBulkStmts=false";
        DbManager.initDbPool(config);
        DbHandler db = DbManager.getDbHandler();
        // This one connection serves both builders; it is committed at the end and then returned
        // to the pool.
        Connection conn = DbManager.getDbConnection();

        pdrReportRecord rec = new pdrReportRecord();
        rec.setDestinationTable("BUILDER_ROWS");
        List<pdrReportRecordMapping> mappings = new ArrayList<>();
        for (String col : new String[] { "ID", "NAME", "SEEN" })
        {
            pdrReportRecordMapping mapping = new pdrReportRecordMapping();
            mapping.setSourceColumn(col);
            // Each mapping takes the column's metadata as the database reports it, and its CSV
            // position from the count so far: ID 0, NAME 1, SEEN 2.
            mapping.setDbField(DbHandlerMetadataManager.getInstance().getMetadata(conn, db, null, "BUILDER_ROWS").getColumnList().get(col));
            mapping.setCsvFileColumnNo(mappings.size());
            mappings.add(mapping);
        }

        // without sql_builder the database handler's name picks it: MySQLDbHandler, MYSQL
        pdrLoaderSQLBuilderFactory factory = pdrLoaderSQLBuilderFactory.getInstance();
        factory.configure(new Properties());
        pdrLoaderSQLBuilderInt mysql = factory.getHandler();
        assertEquals("MYSQL", mysql.getID());
        // insert ... on duplicate key update keeps the first row of a key
        mysql.createPreparedStatementInsert(conn, db, null, rec, null, mappings);
        mysql.applyInsertParameters(conn, db, null, rec, mappings, new String[] { "1", "one", "2024/01/01 00:30:00" });
        // Key 1 again: the batch still holds three statements, but the row keeps 'one'.
        mysql.applyInsertParameters(conn, db, null, rec, mappings, new String[] { "1", "again", null });
        mysql.applyInsertParameters(conn, db, null, rec, mappings, new String[] { "2", "two", null });
        // One result for each bound row, so 3.
        assertEquals(3, mysql.executeInsertBatch(conn).length);
        mysql.createPreparedStatementUpdate(conn, db, null, rec, null, mappings);
        // Updates key 2, replacing 'two' and its null SEEN.
        mysql.applyUpdateParameters(conn, db, null, rec, null, mappings, new String[] { "2", "TWO", "2024/01/02 00:00:00" });
        // Exactly one row changed.
        assertArrayEquals(new int[] { 1 }, mysql.executeUpdateBatch(conn));
        mysql.initBatch();

        // the standard builder inserts by select ... where not exists, binding the key again
        Properties props = new Properties();
        props.setProperty("sql_builder", "default");
        factory.configure(props);
        pdrLoaderSQLBuilderInt standard = factory.getHandler();
        assertEquals(pdrLoaderSQLBuilderStandard.class, standard.getClass());
        standard.createPreparedStatementInsert(conn, db, null, rec, null, mappings);
        // Key 2 already exists, so the not-exists select adds nothing; key 3 is new.
        standard.applyInsertParameters(conn, db, null, rec, mappings, new String[] { "2", "again", null });
        standard.applyInsertParameters(conn, db, null, rec, mappings, new String[] { "3", "three", null });
        standard.executeInsertBatch(conn);
        standard.initBatch();
        // Commits both builders' work on the shared connection.
        conn.commit();

        List<String> rows = new ArrayList<>();
        try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery("select ID, NAME, SEEN from BUILDER_ROWS order by 1"))
        {
            while (rs.next())
                rows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
        }
        DbManager.freeDbConnection(conn);
        // Row 1 keeps its first insert, row 2 shows the update, and row 3 has no SEEN because null
        // was bound.
        assertEquals(List.of("1|one|2024-01-01 00:30:00", "2|TWO|2024-01-02 00:00:00", "3|three|null"), rows);
    }
}
