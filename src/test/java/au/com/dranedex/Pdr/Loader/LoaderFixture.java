package au.com.dranedex.Pdr.Loader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Application.HttpCall;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * A loader for the tests, started as AppPdrLoader starts it: the shipped settings and
 * schema of conf/ with the test settings of loader_test.properties, on a database and a folder
 * under target/ of the test's own name.
 */
final class LoaderFixture
{
    /**
     * Server URL with no database; sql and rows append the database name, and every connection is
     * root with an empty password.
     */
    static final String DB = "jdbc:mariadb://127.0.0.1:3306/";
    static String db;
    static Path dir;
    static pdrLoader loader;
    static int port;

    /** Starts the loader on its rows and on request files (empty) already in the requests folder. */
    static void start(String theDb, int thePort, int theDelayMs, String theSqlBeforeStart, String... theRequestFiles) throws Exception
    {
        db = theDb;
        port = thePort;
        dir = Paths.get("target", theDb).toAbsolutePath();
        if (Files.exists(dir))
            try (Stream<Path> old = Files.walk(dir))
            {
                // Deepest paths first, so each folder is already empty when File::delete reaches
                // it; a left-over run never mixes with this one.
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        // The settings' "=loader/" paths are rewritten to this folder below, so these subfolders
        // must exist before the loader starts.
        for (String d : new String[] { "reports", "trickle", "archive", "error", "temp", "log", "requests", "new", "performance" })
            Files.createDirectories(dir.resolve(d));
        // Created empty and before the loader starts, so its first pass finds them.
        for (String f : theRequestFiles)
            Files.createFile(dir.resolve("requests").resolve(f));
        try (Connection c = DriverManager.getConnection(DB, "root", ""); Statement s = c.createStatement())
        {
            // The name goes into the statement as it stands, so it must be a plain identifier.
            s.execute("drop database if exists " + db);
            s.execute("create database " + db);
        }
        // Shipped schema, then example rows, then the test's own rows: the test's inserts need the
        // tables first.
        sql(Files.readString(Paths.get("conf/pdrLoader.sql")) + Files.readString(Paths.get("conf/pdrLoader-example.sql")) + theSqlBeforeStart);

        // The folder of the compiled test classes: loader_test.properties is read from it, and the
        // merged settings are written there.
        Path classes = Paths.get(LoaderFixture.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Points the shipped settings at this database and this folder, with forward slashes so
        // Windows paths work, and moves the test port off 18801 so each test class has its own.
        String props = Files.readString(Paths.get("conf/pdrLoader.properties")).replace("/pdr_loader", "/" + db)
                .replace("=loader/", "=" + dir.toString().replace('\\', '/') + "/") + "\n"
                + Files.readString(classes.resolve("loader_test.properties")).replace("=18801", "=" + port);
        Files.writeString(classes.resolve(db + ".properties"), props);
        // Must be set before init, which reads the settings file named here.
        System.setProperty("config", db + ".properties");

        // Init, create, register, then run, in that order; the loader runs on its own thread.
        ApplicationManager.getInstance().init(pdrLoader.PROPERTIES_FILE, "pdrLoader", "7.5.0", "loader", AppPdrLoader.class);
        loader = new pdrLoader(theDelayMs, 1000);
        ApplicationManager.getInstance().register(loader);
        new Thread(loader, "dispatcher").start();
        // Waits up to 300 × 100 ms = 30 s for readiness, then fails the test.
        for (int i = 0; i < 300 && !loader.getIsReady(); i++)
            Thread.sleep(100);
        assertTrue(loader.getIsReady());
    }

    static void stop()
    {
        // Null when start failed before the loader was created.
        if (loader != null)
            loader.stop();
    }

    /** Statements separated by ';', on the loader's clock (conf/pdrLoader.properties). */
    static void sql(String statements) throws Exception
    {
        sql(db, statements);
    }

    static void sql(String theDb, String statements) throws Exception
    {
        try (Connection c = DriverManager.getConnection(DB + theDb, "root", ""); Statement s = c.createStatement())
        {
            // time_zone is per session, so each connection sets it again.
            s.execute("set time_zone='+10:00'");
            // Comment lines go first, so a ';' in a comment cannot split a statement; a ';' inside
            // a string literal still would. Blank pieces, such as after a trailing ';', are
            // skipped.
            for (String statement : statements.replaceAll("(?m)^--.*$", "").split(";"))
                if (!statement.isBlank())
                    s.execute(statement);
        }
    }

    /** The rows of a query, columns joined by '|'. */
    static List<String> rows(String query) throws Exception
    {
        return rows(db, query);
    }

    static List<String> rows(String theDb, String query) throws Exception
    {
        List<String> rows = new ArrayList<String>();
        try (Connection c = DriverManager.getConnection(DB + theDb, "root", ""); Statement s = c.createStatement())
        {
            s.execute("set time_zone='+10:00'");
            try (ResultSet rs = s.executeQuery(query))
            {
                while (rs.next())
                {
                    StringBuilder row = new StringBuilder();
                    // SQL NULL comes out as the text "null".
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                        row.append(i > 1 ? "|" : "").append(rs.getString(i));
                    rows.add(row.toString());
                }
            }
        }
        return rows;
    }

    /** The first row of a query once there is one (within 20 s), else null. */
    static String waitRow(String query) throws Exception
    {
        // 200 × 100 ms = 20 s.
        for (int i = 0; i < 200; i++)
        {
            List<String> found = rows(query);
            if (!found.isEmpty())
                return found.get(0);
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Drops a report into the reports folder and waits until it is archived or failed and its
     * audit row is written.
     *
     * @return "archive", "error" or "timeout"
     */
    static String load(String name, String content) throws Exception
    {
        Path staged = dir.resolve("new").resolve(name);
        Files.writeString(staged, content);
        // Written in "new" and then moved atomically, so the watcher never sees a half-written
        // report.
        Files.move(staged, dir.resolve("reports").resolve(name), StandardCopyOption.ATOMIC_MOVE);
        // Up to 10 s for the file to reach archive or error, then up to 20 s more for the audit
        // row to leave PROCESSING, since the file can move before the row is updated.
        for (int i = 0; i < 100; i++)
        {
            for (String result : new String[] { "archive", "error" })
                if (Files.exists(dir.resolve(result).resolve(name)))
                    return waitRow("select 1 from PDR_REPORT_AUDIT where FILENAME='" + name + "' and FILE_PROCESS_STATUS<>'PROCESSING'") != null ? result : "timeout";
            Thread.sleep(100);
        }
        return "timeout";
    }

    /** A PUBLIC report of block EXAMPLE,PRICE,1 with its event queue id and data rows. */
    static String priceReport(String time, long eventQueueId, String... data)
    {
        // The header line ends with the event queue id; tests cut its ",0" to make a report
        // without one.
        StringBuilder s = new StringBuilder("C,NEMP.WORLD,EXAMPLE,AEMO,PUBLIC,2024/01/01," + time + "," + eventQueueId + "\nI,EXAMPLE,PRICE,1,SETTLEMENTDATE,REGIONID,RRP\n");
        for (String d : data)
            s.append("D,EXAMPLE,PRICE,1,").append(d).append('\n');
        // The line count is the two header lines, the data lines and this line: one data row gives
        // 4.
        return s.append("C,\"END OF REPORT\",").append(data.length + 3).append('\n').toString();
    }

    /** A call of the web API, signed with the hmac key of conf/pdr_key.properties: "code body". */
    static String api(String method, String path, String body) throws Exception
    {
        // The value after "hmac=" at the start of any line but the first, up to whitespace; with
        // no match, replaceAll returns the whole file unchanged.
        String key = Files.readString(Paths.get("conf/pdr_key.properties")).replaceAll("(?s).*\nhmac=(\\S+).*", "$1");
        HttpCall answer = HttpCall.call(method, "http://127.0.0.1:" + port + path, body, key, System.currentTimeMillis(), null);
        return answer.code + " " + answer.body;
    }
}
