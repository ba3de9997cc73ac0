package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges a staging file of pdrLoaderSQLBuilderSnowflake, uploaded to a Snowflake internal stage,
 * into its destination table.
 * <p>The staging file is named IMMED|BATCH $ priority $ fileId-reportRecordKey $ TABLE $ timestamp.CSV,
 * its first line holds the column names and each further line one row. Rows are matched to the
 * table by its primary key: a matching row is updated, any other inserted. A table without a
 * primary key gets every row inserted.</p>
 */
public class pdrLoaderSQLSnowflakeMerge
{
   private static Logger logger = LoggerFactory.getLogger(pdrLoaderSQLSnowflakeMerge.class);

   /**
    * Merges one staging file into its destination table
    * @param conn Snowflake connection
    * @param theStageName the internal stage holding the file
    * @param theStageFile name of the staging file in the stage
    * @param theColumns columns of the staging file, in file order
    * @return the number of rows inserted or updated
    * @throws Exception
    */
   @SuppressFBWarnings(value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE", justification = "Stage, file, table and column names are the loader's own")
   public int processSingleStageFile(Connection conn, String theStageName, String theStageFile, List<String> theColumns) throws Exception
   {
      // The fourth field of the file name is the table
      String table = Util.getColumns(theStageFile, pdrLoaderSQLBuilderSnowflake.STAGE_FILENAME_DELIM)[3];

      // Key columns are upper-cased so they compare with the upper-cased staging columns.
      List<String> pkList = new ArrayList<>();
      try (ResultSet rs = conn.getMetaData().getPrimaryKeys(conn.getCatalog(), conn.getSchema(), table))
      {
         while (rs.next())
            pkList.add(rs.getString("COLUMN_NAME").toUpperCase());
      }

      // The rows of the staging file, its header line left out, under the names of the columns
      StringBuilder source = new StringBuilder("select ");
      StringBuilder cols = new StringBuilder();
      StringBuilder vals = new StringBuilder();
      StringBuilder upds = new StringBuilder();
      for (int i = 0; i < theColumns.size(); i++)
      {
         String col = theColumns.get(i).toUpperCase();
         String sep = (i > 0 ? "," : "");
         // The i-th column of the file is $(i+1), named after its header. For example, header a,b
         // gives "select $1 A,$2 B".
         source.append(sep).append('$').append(i + 1).append(' ').append(col);
         cols.append(sep).append(col);
         vals.append(sep).append("s.").append(col);
         // Key columns are left out of the update, as the rows are matched on them.
         if (!pkList.contains(col))
            upds.append(upds.length() > 0 ? "," : "").append("t.").append(col).append(" = s.").append(col);
      }
      // METADATA$FILE_ROW_NUMBER counts from 1, so "> 1" skips the header line.
      source.append(" from @").append(theStageName).append('/').append(theStageFile).append(" where METADATA$FILE_ROW_NUMBER > 1");

      String sql;
      // Without a primary key every row is inserted, so loading the same file twice adds its rows
      // twice.
      if (pkList.isEmpty())
      {
         sql = "insert into " + table + " (" + cols + ") " + source;
      }
      else
      {
         StringBuilder on = new StringBuilder();
         for (String pk : pkList)
            on.append(on.length() > 0 ? " and " : "").append("t.").append(pk).append(" = s.").append(pk);
         // For key ID and columns ID,V this gives "merge into T t using (...) s on t.ID = s.ID
         // when matched then update set t.V = s.V when not matched then insert (ID,V) values
         // (s.ID,s.V)". When every column is a key, the update clause is left out and matched rows
         // stay untouched.
         sql = "merge into " + table + " t using (" + source + ") s on " + on +
               (upds.length() > 0 ? " when matched then update set " + upds : "") +
               " when not matched then insert (" + cols + ") values (" + vals + ")";
      }

      Util_Logger.debug(logger, "Merging staging file [" + theStageFile + "]: " + sql);
      int rows;
      try (Statement stmt = conn.createStatement())
      {
         // For a merge, executeUpdate gives the rows inserted plus those updated.
         rows = stmt.executeUpdate(sql);
      }
      Util_Logger.info(logger, "Merged " + rows + " rows of staging file [" + theStageFile + "] into " + table);
      return rows;
   }
}
