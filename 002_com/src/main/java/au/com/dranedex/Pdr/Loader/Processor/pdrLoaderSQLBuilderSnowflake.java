package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.CSV.CsvWriter;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecord;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dranedex.Pdr.Loader.RowFilters.pdrRowFilterInt;
import au.com.dranedex.Pdr.Loader.pdrLoader;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import net.snowflake.client.jdbc.SnowflakeConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQL statement handler class for Snowflake.
 * Rows are written to a local CSV staging file which is uploaded to a Snowflake
 * internal stage and then either merged immediately or left for batch processing.
 */
public class pdrLoaderSQLBuilderSnowflake extends pdrLoaderSQLBuilderStandard
{
   private static Logger logger = LoggerFactory.getLogger(pdrLoaderSQLBuilderSnowflake.class);

   // The placeholder used in StageName and StagePath attributes to let us know we
   // should replace it wit the temp filename
   private static final String STAGE_FILENAME_PLACEHOLDER = "{FILENAME}";

   // The stage filename is constructed of a series of fields delimited by this char
   public final static char STAGE_FILENAME_DELIM = '$';

   // and this is the meaningof the $ delimited filenames
   public static final String LOAD_IMMEDIATE = "IMMED";
   public static final String LOAD_BATCH = "BATCH";


   // Name of the staging area used when none is configured in the properties file
   private static final String DEFAULT_STAGE_NAME = "pdrLoaderCSV";

   // The name of the temp local file we are generating for this table
   private String itsStageFilename; // This is actual filename without directory
   private String itsLocalFilename; // and this is fully qualified, including directories
   private FileWriter fw;
   private PrintWriter pw;
   private CsvWriter w;

   // Number of rows inserted into staging table. Also used to determine if any content
   // to upload
   private int itsNoRows = 0;

   // Flags if we have inserts or updates in this batch - shouldn't have both!
   private boolean itsHasInsertParams = false;
   private boolean itsHasUpdateParams = false;

   // The name of the internal stage we are using to load the file into
   private String itsStageName;

   // List of columns we are loading data into, in the same order as the record mappings
   private List<String> csvColumns = new ArrayList<>();

   // Flags whether the merge into the real table is kicked off immediately or undertaken
   // as a batch process
   private boolean itsImmediateMerge = true;
   /**
    * Returns the uniwue ID of this implementation of pdrSQLBuilder.
    *
    * @return ID unique ID of this implementation.
    */
   @Override
   public String getID()
   {
      return "SNOWFLAKE";
   }


   /**
    * Returns the name of the staging area to load data into. Gets it from the pdrLoader.properties
    * file.
    * @return the configured staging area name, or the default name
    */
   public static String getStageName()
   {
      // Falls back to pdrLoaderCSV when the property is absent.
      return Util.getProperty(pdrLoader.PROPERTIES_FILE, "sql_staging_area_names",
                                                  DEFAULT_STAGE_NAME);
   }

   /**
    * Helper routine that deterime all the variables for a staged load
    * @param theRecordMappings
    */
   private void deriveStageVariables(List<pdrReportRecordMapping> theRecordMappings)
   {
      for (int i = 0; i < theRecordMappings.size(); i++)
      {
         pdrReportRecordMapping map = theRecordMappings.get(i);
         csvColumns.add(map.getDestinationColumn());
      }  // end for
      itsStageName = getStageName();
   }

   /**
    * Prepares for INSERTs of the specified report.
    *<p>For Snowflake no statement is prepared; the staging columns and the stage name
    *   are derived once from the record mappings.</p>
    * @param theReportRecord the report definition for the table being loaded
    * @param theRecordMappings list of field mappings for the record
    */
   @Override
   public void createPreparedStatementInsert(java.sql.Connection conn, DbHandler theDb, pdrLoaderTask theTask,
         pdrReportRecord theReportRecord, pdrRowFilterInt[] theRowFilter,
         List<pdrReportRecordMapping> theRecordMappings)
               throws Exception
   {
      // The columns are derived only once per builder. Without this guard, csvColumns would gain a
      // duplicate set of columns on every call, because deriveStageVariables only appends.
      if (Util.isBlank(itsStageName))
         deriveStageVariables(theRecordMappings);
   }

   /**
    * Prepares for UPDATEs of the specified report.
    *<p>For Snowflake no statement is prepared; the staging columns and the stage name
    *   are derived once from the record mappings.</p>
    * @param theDb the DbHandler object for database actions
    * @param theReportRecord the report definition for the table being loaded
    * @param theRecordMappings list of field mappings for the record
    */
   @Override
   public void createPreparedStatementUpdate(java.sql.Connection conn, DbHandler theDb, pdrLoaderTask theTask,
         pdrReportRecord theReportRecord, pdrRowFilterInt[] theRowFilter, List<pdrReportRecordMapping> theRecordMappings)
         throws Exception
   {
      if (Util.isBlank(itsStageName))
         deriveStageVariables(theRecordMappings);
   }

   /**
    *Base handler for writing a PDR row to the staging file.
    *<p>This method is called once per PDR file row. The staging file is created
    *  on the first call, and each mapped column value is written as a CSV field.</p>
    * @param theDb the DbHandler object for database actions
    * @param theReportRecord the report definition for the table being loaded
    * @param theRecordMappings list of mappings between PDR fields and table columns
    * @param thePdrDataRow the line from the PDR CSV file
    * @throws au.com.dorrodor.Common.Application.ApplicationException
    * @throws java.sql.SQLException
    */
   private void applyParameters ( Connection conn, DbHandler theDb, pdrLoaderTask pdrTask, pdrReportRecord theReportRecord,
        List<pdrReportRecordMapping> theRecordMappings, String[] thePdrDataRow)
           throws ApplicationException, SQLException
      {
         try
         {
            // write the data into the staging file on disk
            if (w == null)
            {
               createStagingFile(theReportRecord, pdrTask.getFileId(), pdrTask.getPriority());
            }
         }
         catch (Exception e)
         {
            Util_Logger.error(logger, "Error creating staging file: " + e.getMessage(), e);
         }
         // write the data into the staging file
         for (int col = 0; col < theRecordMappings.size(); col++)
         {
            pdrReportRecordMapping mapping = theRecordMappings.get(col);
            String data = getColumnData(mapping, thePdrDataRow, conn, theDb, pdrTask);
            w.put(data);
         }
         w.nl();
        // Increase count of rows of valid data addded to the staging file
        itsNoRows++;
   }
   /**
    * Writes a row to the staging file for an INSERT, unless this batch already
    * holds updates.
    * @param theDb the DbHandler object for database actions
    * @param reportRecord the report definition for the table being loaded
    * @param recordMappings list of mappings between PDR fields and table columns
    * @param thePdrDataRow the line from the PDR CSV file
    * @throws au.com.dorrodor.Common.Application.ApplicationException
    * @throws java.sql.SQLException
    */
   @Override
   public void applyInsertParameters ( Connection conn, DbHandler theDb, pdrLoaderTask pdrTask, pdrReportRecord reportRecord,
                                       List<pdrReportRecordMapping> recordMappings, String[] thePdrDataRow)
         throws ApplicationException, SQLException
   {
      // Avoid mixing usage of this method butwe still want to use above library rotuines for simplicity
      if (!itsHasUpdateParams)
      {
         applyParameters(conn, theDb, pdrTask, reportRecord, recordMappings, thePdrDataRow);
         itsHasInsertParams = true;
      }
   }
   /**
    * Uploads the staging file to the Snowflake stage and, for immediate loads, merges it
    * into the destination table and removes it from the stage.
    *<P>Returns an array with a 1 in all elements to keep it compatible with executeBatch
    *  on the standard SQL Statement, so that the correct 'success' count can be updated.</P>
    * @return an array with one element per staged row
    * @throws au.com.dorrodor.Common.Application.ApplicationException
    * @throws java.sql.SQLException
    */
   private int[] executeBatch(Connection conn)
         throws ApplicationException, SQLException
   {
      // With zero rows, an empty array is returned and nothing is uploaded or deleted.
      int[] results = new int[itsNoRows];
      if (itsNoRows > 0)
      {
         try
         {
            Util_Logger.debug(logger, "Uploading staging file [" + itsStageFilename +
               "] with [" + itsNoRows + "] rows");
            // First flush writing of all data to the disk
            this.closeResources();
            // Upload the staging file to the staging area
            File file = new File(itsLocalFilename);
           try (FileInputStream fis = new FileInputStream(file))
           {
              // The final true asks the driver to compress the stream during upload.
              conn.unwrap(SnowflakeConnection.class).uploadStream(itsStageName, null, fis, itsStageFilename, true);
           }

           if (itsImmediateMerge)
           {
               try (Statement stmt = conn.createStatement())
               {
                  pdrLoaderSQLSnowflakeMerge merge = new pdrLoaderSQLSnowflakeMerge();
                  // force immediate merging of the new staging file
                  merge.processSingleStageFile(conn, itsStageName, itsStageFilename,
                                    csvColumns);
                  // Now clean up the staging files
                  stmt.execute("REMOVE @" + itsStageName + "/" + itsStageFilename);
                  Util_Logger.debug(logger, "Cleaned up staging file [" + itsStageFilename  + "]");
               }
            }
            else
            {
               Util_Logger.debug(logger, "Created stage file [" + itsStageFilename  +
                                      "] for later batch processing into database tables");
            }

            // Assume all rows were loaded successfully
            for (int i = 0; i < results.length; i++)
               results[i] = 1;

            // Reset our rowcounter in readiness for next file
            itsNoRows = 0;
         }
         catch (Exception e)
         {
            Util_Logger.error(logger, "Error loading staging file " + itsStageFilename + " to database", e);
         }
         finally
         {
            try
            {
               // The local file is deleted whether the upload succeeded or failed, so failed rows
               // are not kept on disk. Errors during deletion are ignored.
               FileUtilities.deleteFile(itsLocalFilename);
            }
            catch (Exception e)
            {
               // ignore deletion errors
            }

         }
      }
      return results;
   }

    /**
     * Both insert and update batches share the same upload path, since only one kind of row exists
     * in any staging file.
     */
    @Override
    public int[] executeInsertBatch(Connection conn)
         throws ApplicationException, SQLException
    {
        return executeBatch(conn);
    }
   /**
    * Writes a row to the staging file for an UPDATE, unless this batch already
    * holds inserts.
    * @param theDb the DbHandler object for database actions
    * @param theReportRecord the report definition for the table being loaded
    * @param theRecordMappings list of mappings between PDR fields and table columns
    * @param thePdrDataRow the line from the PDR CSV file
    * @throws au.com.dorrodor.Common.Application.ApplicationException
    * @throws java.sql.SQLException
    */
   @Override
   public void applyUpdateParameters ( Connection conn, DbHandler theDb, pdrLoaderTask pdrTask, pdrReportRecord theReportRecord,
        pdrRowFilterInt[] theRowFilter, List<pdrReportRecordMapping> theRecordMappings, String[] thePdrDataRow)
           throws ApplicationException, SQLException
   {
      // Avoid mixing usage of this method butwe still want to use above library rotuines for simplicity
      if (!itsHasInsertParams)
      {
         applyParameters(conn, theDb, pdrTask, theReportRecord, theRecordMappings, thePdrDataRow);
         itsHasUpdateParams = true;
      }
   }

   /**
    * Executes an update for all the staged rows.
    * @return an array with one element per staged row
    * @throws au.com.dorrodor.Common.Application.ApplicationException
    * @throws java.sql.SQLException
    */
   @Override
   public int[] executeUpdateBatch(Connection conn) throws ApplicationException, SQLException
   {
       return executeBatch(conn);
   }

   /**
    * Helper method to create the staging file.
    * @throws IOException
    * @throws ApplicationException
    */
   private void createStagingFile(pdrReportRecord rr, String theFileId, int thePriority)
      throws IOException, ApplicationException
   {
      String datadir;

      // Any earlier staging file still open is flushed and closed first, so its writers are not
      // left open when the fields are reassigned.
      closeResources();
      Properties p = Util.getPropertiesObject(pdrLoader.PROPERTIES_FILE);
      datadir = Util.getProperty(p, "file_temp_dir");
      // The limit defaults to 9999 when it is not configured. A value that is not a number makes
      // parseInt throw a NumberFormatException.
      int theLoadPriority = Integer.parseInt(Util.getProperty(p, "file_load_batch_priority_limit", "9999"));

      pdrConfigManager config = pdrConfigManager.getInstance();
      // immediate load if the priority is LESS than the processing limit. Remember, low number means
      // high priority - so an immediate load has to have low numbers
      itsImmediateMerge = (theLoadPriority > thePriority);
      // Immediate merge only when the configured limit is strictly greater than the task priority.
      // For example, with the default limit 9999 a priority of 5 merges immediately, while a task
      // with priority 9999 or more is staged as BATCH.
      itsStageFilename = (itsImmediateMerge ? LOAD_IMMEDIATE : LOAD_BATCH) + STAGE_FILENAME_DELIM +
                           String.format("%04d", thePriority) + STAGE_FILENAME_DELIM +
                           theFileId + "-" + // SeqNo ID
                           config.buildReportRecordKey(rr.getReportName(), rr.getReportSubType(), rr.getVersion()) +
                           STAGE_FILENAME_DELIM + rr.getDestinationTable().toUpperCase() + STAGE_FILENAME_DELIM +
                           Util.dateToStr(new Date(),"yyyyMMddHHmmss_SSSSSS") + ".CSV";
      // The file_temp_dir property is used as given. If it is not set, the path begins with that
      // missing value followed by a slash.
      itsLocalFilename = datadir + "/" + itsStageFilename;
      fw = new FileWriter(new File(itsLocalFilename));
      pw = new PrintWriter(fw);
      w = new CsvWriter(pw);
       // The row count and both insert/update flags are reset for each new staging file, so the
       // insert-or-update lock applies only to the file being built.
       itsNoRows = 0;

       itsHasInsertParams = false;
       itsHasUpdateParams = false;

      // Insert the column headers into the staging file
      for(String col : csvColumns)
         w.put(col);

      w.nl();
   }


   /**
    * Helper method to shutdown the staging file.
    */
   private void closeResources()
   {
      if (w != null)
      {
         w.flush();
         w.close();
         w = null;
      }
      if (pw != null)
      {
         pw.flush();
         pw.close();
         pw = null;
      }
      if (fw != null)
      {
         // Flush and close failures on the FileWriter are swallowed so that the field is always
         // reset to null.
         try
         {
            fw.flush();
         }
         catch (Exception e)
         {
         }
         try
         {
            fw.close();
         }
         catch (Exception e)
         {
         }
         fw = null;
      }
   }

   @Override
   public void close()
   {
      closeResources();
   }

   /**
    * Periodic cleanup is always enabled for Snowflake.
    * @return true
    */
   @Override
   public boolean doPeriodicCleanup()
   {
      return true;
   }
   /**
    * Cleans up the internal Snowflake stage of any abandoned files
    */
   @Override
   @SuppressFBWarnings(value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE", justification = "Parameters are application configuration. No significant SQL injection risk")
   public void runPeriodicCleanup()
   {
      try
      {
         String stageName = getStageName();
         // A blank stage name skips cleanup entirely.
         if (!Util.isBlank(stageName))
         {
            Util_Logger.info(logger, "Performing clean up of staging area [" + stageName + "]");
            Connection conn = null;
            try
            {
               conn = DbManager.getDbConnection();
               try (Statement stmt = conn.createStatement();
                  ResultSet rs = stmt.executeQuery("CALL remove_stage_files( '" + stageName + "', " +
                               getPeriodicCleanupMaxAgeMins() + ", false )"))
               {
                  while (rs.next())
                  {
                     Util_Logger.info(logger, rs.getString(1));
                  }
               }
            }
            finally
            {
               // The connection is always returned to the pool, even when the query fails.
               DbManager.freeDbConnection(conn);
            }
         }
      }
      catch (Exception e)
      {
         // Cleanup errors are logged without being raised, so a failed cleanup does not stop the
         // loader.
         Util_Logger.errorNoRaise(logger, "Error performing staging area cleanup: " + e.getMessage(), e);
      }
   }
}
