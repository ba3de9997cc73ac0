package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import net.snowflake.client.jdbc.SnowflakeConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges the staging files that pdrLoaderSQLBuilderSnowflake left for batch processing (BATCH$...)
 * in the Snowflake internal stage into their destination tables, in file name order (so by
 * priority), and removes each file once merged.
 */
public class pdrLoaderSQLSnowflakeBatchMerge
{
   private static Logger logger = LoggerFactory.getLogger(pdrLoaderSQLSnowflakeBatchMerge.class);

   // Regular expression that the name of a staging file must contain to be merged (null: all)
   private Pattern itsPatternFilter;

   public void setPatternFilter(String thePatternFilter)
   {
      itsPatternFilter = Util.isBlank(thePatternFilter) ? null : Pattern.compile(thePatternFilter);
   }

   /**
    * Merges the batch staging files
    * @param theConnection Snowflake connection, or null to use one of the pool
    * @throws Exception
    */
   @SuppressFBWarnings(value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE", justification = "Stage and file names are the loader's own")
   public void execute(Connection theConnection) throws Exception
   {
      Connection conn = (theConnection != null ? theConnection : DbManager.getDbConnection());
      try
      {
         String stageName = pdrLoaderSQLBuilderSnowflake.getStageName();
         // Only files starting with LOAD_BATCH and the delimiter are merged. Other files, such as
         // IMMED ones, stay in the stage.
         String prefix = pdrLoaderSQLBuilderSnowflake.LOAD_BATCH + pdrLoaderSQLBuilderSnowflake.STAGE_FILENAME_DELIM;

         // LIST names each file <stage>/<file>
         List<String> files = new ArrayList<>();
         try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("LIST @" + stageName))
         {
            while (rs.next())
            {
               // Keeps what follows the first slash, e.g. "stg/BATCH$2$x$T$t.CSV" gives
               // "BATCH$2$x$T$t.CSV".
               String file = rs.getString(1).substring(rs.getString(1).indexOf('/') + 1);
               // find, not matches, so the pattern may match any part of the name.
               if (file.startsWith(prefix) && (itsPatternFilter == null || itsPatternFilter.matcher(file).find()))
                  files.add(file);
            }
         }
         // Sorted as text. The priority is the first field after the prefix, so it decides the
         // order first.
         Collections.sort(files);
         Util_Logger.info(logger, "Merging " + files.size() + " batch staging files of staging area [" + stageName + "]");

         pdrLoaderSQLSnowflakeMerge merge = new pdrLoaderSQLSnowflakeMerge();
         for (String file : files)
         {
            // The columns are the header line of the staging file
            List<String> columns;
            // The last argument of downloadStream asks for the staged file to be decompressed.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                  conn.unwrap(SnowflakeConnection.class).downloadStream(stageName, file, true), StandardCharsets.UTF_8)))
            {
               // Only the header line is read here; Snowflake reads the rows from the stage
               // itself.
               columns = Arrays.asList(Util.getColumns(reader.readLine(), ','));
            }
            merge.processSingleStageFile(conn, stageName, file, columns);
            try (Statement stmt = conn.createStatement())
            {
               // Removing the merged file keeps a later run from merging it again. A file whose
               // merge throws stays in the stage and ends the run.
               stmt.execute("REMOVE @" + stageName + "/" + file);
            }
            // Commits after each file, so files merged before a failure stay merged.
            conn.commit();
         }
      }
      finally
      {
         // Only a connection taken from the pool is freed; a caller's connection is left open.
         if (theConnection == null)
            DbManager.freeDbConnection(conn);
      }
   }
}
