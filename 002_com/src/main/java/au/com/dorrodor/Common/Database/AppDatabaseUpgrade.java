package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the applications' database upgrade programs. The application's SQL upgrade scripts
 * (*.sql in one folder) are run in file name order, each once: a script that ran is recorded in
 * table DB_UPGRADE_LOG and is not run again.
 */
public class AppDatabaseUpgrade {

    private static Logger logger = LoggerFactory.getLogger(AppDatabaseUpgrade.class);

    private static final String UPGRADE_LOG_TABLE = "DB_UPGRADE_LOG";

    /**
     * Apply the outstanding upgrade scripts to the application's database (DbManager must be
     * initialised)
     * @param args the folder of the upgrade scripts, optionally followed by the statement terminator
     * (default ;)
     * @return true when every outstanding script ran
     */
    public static boolean processUpgrade(String[] args) throws Exception {
        if (args == null || args.length < 1) {
            Util_Logger.errorNoRaise(logger, "Missing argument: the folder of the database upgrade scripts");
            return false;
        }
        // The suffix is matched ignoring case; listFiles gives null when the folder is missing or
        // unreadable.
        File[] scripts = new File(args[0]).listFiles((dir, name) -> name.toLowerCase().endsWith(".sql"));
        if (scripts == null) {
            Util_Logger.errorNoRaise(logger, "Unable to read database upgrade scripts folder " + args[0]);
            return false;
        }
        // Sorted by name as text, so 10_x.sql runs before 2_x.sql; pad numbers to keep the
        // intended order.
        Arrays.sort(scripts);
        String terminator = args.length > 1 ? args[1] : ";";

        boolean rc = false;
        Connection conn = null;
        try {
            conn = DbManager.getDbConnection();
            Set<String> applied = new HashSet<>();
            if (DbManager.getDbHandler().checkTableExists(conn, null, UPGRADE_LOG_TABLE)) {
                try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("select SCRIPT_NAME from " + UPGRADE_LOG_TABLE)) {
                    while (rs.next()) {
                        applied.add(rs.getString(1));
                    }
                }
            } else {
                try (Statement stmt = conn.createStatement()) {
                    stmt.execute("create table " + UPGRADE_LOG_TABLE + " (SCRIPT_NAME varchar(255) not null primary key, APPLIED_DATE timestamp not null)");
                }
                // Committed at once, so the log table stays even when a later script fails.
                conn.commit();
            }

            int count = 0;
            for (File script : scripts) {
                // Matched by file name only: a renamed script runs again, an edited one that
                // already ran does not.
                if (!applied.contains(script.getName())) {
                    Util_Logger.info(logger, "Applying database upgrade script " + script.getName());
                    // Run without auto-commit so the script's statements and its log row are
                    // committed together below.
                    DbManager.runScript(conn, script.getPath(), terminator, false, false, null, false);
                    try (PreparedStatement stmt = conn.prepareStatement("insert into " + UPGRADE_LOG_TABLE + " (SCRIPT_NAME, APPLIED_DATE) values (?, ?)")) {
                        stmt.setString(1, script.getName());
                        stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                        stmt.executeUpdate();
                    }
                    conn.commit();
                    count++;
                }
            }
            // The earlier count includes logged names whose file is no longer in the folder.
            Util_Logger.info(logger, "Applied " + count + " database upgrade scripts, " + applied.size() + " applied before");
            rc = true;
        } catch (Exception e) {
            // A failing script stops the run: scripts before it stay recorded, its own uncommitted
            // work is rolled back when the connection goes back to the pool, and it runs again
            // next time.
            Util_Logger.errorNoRaise(logger, "Error upgrading database: " + e.getMessage(), e);
        } finally {
            DbManager.freeDbConnection(conn);
        }
        return rc;
    }
}
