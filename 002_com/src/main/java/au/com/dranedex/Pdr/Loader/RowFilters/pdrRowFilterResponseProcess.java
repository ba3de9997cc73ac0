/*
 * Reads response rows for one request and records its request ID. Any row whose status is not
 * SUCCESS or ACKNOWLEDGED marks the block as failed, and its distinct error messages are
 * collected. registerColumns resets this state and must come first, getRowValid then runs once per
 * row, and completedDataBlock writes the outcome. The outcome goes to PDR_REQUEST_LOG and then to
 * the manifest log or manifest request, depending on which ID column the file has. It finishes by
 * logging a summary of the errors.
 */
package au.com.dranedex.Pdr.Loader.RowFilters;

import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.pdrLoader;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to process return response details.  Updates PDR_REQUEST_LOG
 * STATUS and ERROR_MESSAGE for data based on other response files processed.
 * <p>
 * Only one PDR request ID is expected for all data in the files.
 */
public class pdrRowFilterResponseProcess extends pdrRowFilterInt {

   // Static data
   private static Logger logger = LoggerFactory.getLogger(pdrRowFilterResponseProcess.class);

   // Internal data
   private String itsInstanceIdentifier;
   private int itsInstanceIndex;
   private int itsRequestIndex;
   private int itsArchiveRequestIndex;
   private long itsRequestId;
   private int itsStatusIndex;
   private int itsErrorMessageIndex;
   private List<String> itsErrorMessages;
   private boolean itsHasError;

   // Method to register required input columns
   public void registerColumns(Connection oConn, String saColumnNames[], String saFileColumnNames[]) {
      // -1 means no request ID has been read yet, and completedDataBlock writes nothing while it
      // remains -1.
      itsRequestId = -1;
      itsErrorMessages = new ArrayList<String>();
      itsHasError = false;
      itsInstanceIndex = findColumn("INSTANCE",saColumnNames);
      itsRequestIndex = findColumn("PDR_REQUEST_ID",saColumnNames);
      itsArchiveRequestIndex = findColumn("ARCHIVE_REQUEST_ID",saColumnNames);
      itsStatusIndex = findColumn("STATUS", saColumnNames);
      itsErrorMessageIndex = findColumn("ERROR_MESSAGE",saColumnNames);
      itsInstanceIdentifier = Util.getProperty(pdrLoader.PROPERTIES_FILE,"instance_identifier","");
   }

   /**
    * Routine to test whether data row filter is valid.
    * @param saRowData Data columns
    * @param oConn Database connection
    * @param oDb Database handler
    * @param oTsk Loader task
    * @return true=data row is valid for loading to database
    * @throws ApplicationException Provided to enable generation of exceptions
    */
   public boolean getRowValid(String saRowData[], Connection oConn, DbHandler oDb, pdrLoaderTask oTsk) 
         throws ApplicationException {
      boolean iValid = true;
      if (itsInstanceIndex >= 0) {
         iValid = saRowData[itsInstanceIndex].equalsIgnoreCase(itsInstanceIdentifier);
      }
      if (iValid) {
         if (itsRequestIndex >= 0) {
            // Long.parseLong throws NumberFormatException on non-numeric text, and it is not
            // caught here, so it propagates to the caller.
            itsRequestId = Long.parseLong(saRowData[itsRequestIndex]);
         }
         if (itsArchiveRequestIndex >= 0) {
            // This runs after the PDR_REQUEST_ID read, so when both columns exist the archive
            // request ID wins.
            itsRequestId = Long.parseLong(saRowData[itsArchiveRequestIndex]);
         }
         if (itsStatusIndex >= 0) {
            // A null status becomes an empty string, which counts as an error because it is
            // neither SUCCESS nor ACKNOWLEDGED.
            String saStatus = Util.noNull(saRowData[itsStatusIndex]).trim();
            if (!(saStatus.equalsIgnoreCase("SUCCESS") || saStatus.equalsIgnoreCase("ACKNOWLEDGED"))){
               itsHasError = true;
               if (itsErrorMessageIndex >= 0) {
                  String saMsg = saRowData[itsErrorMessageIndex];
                  // Keeps only distinct messages. For example, rows with messages A, A and B leave
                  // a list of size 2.
                  if (!itsErrorMessages.contains(saMsg)) {
                     itsErrorMessages.add(saMsg);
                  }
               }
            }
         }
      }
      return iValid;
   }

   // Method to provide SQL criteria to select the data
   public String getRowSqlCriteria() {
      // Also appended to the update's WHERE clause, so only request log rows still REQUESTED or
      // TIMEOUT change status.
      return "STATUS in ('REQUESTED','TIMEOUT')";
   }
   
   // Method to update request status once the data block is processed
   public void completedDataBlock(Connection oConn) throws ApplicationException {
      if (itsRequestId >= 0) {
         Statement oStmt = null;
         pdrConfigManager oCfg = pdrConfigManager.getInstance();
         DbHandler oDb = DbManager.getDbHandler();
         try {
            oStmt = oConn.createStatement();
            // Any error gives FAILURE. Otherwise a file with a PDR_REQUEST_ID column gives
            // ACKNOWLEDGED, and an archive-only file keeps SUCCESS.
            String saStatus = "SUCCESS";
            String saErrorMessage = "";
            if (itsHasError) {
               saStatus = "FAILURE";
            }
            else if (itsRequestIndex >= 0) {
               saStatus = "ACKNOWLEDGED";
            }
            if (itsHasError) {
               // A single distinct message is stored with single quotes doubled so it embeds as an
               // SQL literal. With zero or several messages, the row instead points to the
               // manifest table matching the ID column.
               if (itsErrorMessages.size() == 1) {
                  String saMsg = itsErrorMessages.get(0);
                  saErrorMessage = " ,ERROR_MESSAGE = '"+String.valueOf(saMsg).replace("'", "''")+"'";
               }
               else if (itsRequestIndex >= 0) {
                  saErrorMessage = " ,ERROR_MESSAGE = 'Refer details in PDR_MANIFEST_REQUEST'";
               }
               else if (itsArchiveRequestIndex >= 0) {
                  saErrorMessage = " ,ERROR_MESSAGE = 'Refer details in PDR_MANIFEST_LOG'";
               }
            }
            String saSql = "update "
               +oDb.getTableReference(oCfg.getDefaultManagementSchema(),"PDR_REQUEST_LOG")
               +" set STATUS = '"+saStatus+"' ,STATUS_DATE = "+oDb.getSqlDate(new Date())
               +saErrorMessage
               +" where PDR_REQUEST_ID = "+itsRequestId+" and "+getRowSqlCriteria();
            oStmt.executeUpdate(saSql);
            // REJECTION_COUNT is incremented with null treated as 0, but only on manifest log rows
            // that are REJECTED.
            if (itsArchiveRequestIndex >= 0) {
               saSql = "update "
                  +oDb.getTableReference(oCfg.getDefaultManagementSchema(),"PDR_MANIFEST_LOG")
                  +" set REJECTION_COUNT = "+oDb.ifNull("REJECTION_COUNT", "0")+" + 1"
                  +" where ARCHIVE_REQUEST_ID = "+itsRequestId+" and STATUS = 'REJECTED'";
               oStmt.executeUpdate(saSql);
            }
            // Only STATUS_DATE is touched, and manifest requests already at SUCCESS keep their
            // date.
            if (itsRequestIndex >= 0) {
               saSql = "update "
                  +oDb.getTableReference(oCfg.getDefaultManagementSchema(),"PDR_MANIFEST_REQUEST")
                  +" set STATUS_DATE = "+oDb.getSqlDate(new Date())
               +" where PDR_REQUEST_ID = "+itsRequestId+" and STATUS != 'SUCCESS'";
               oStmt.executeUpdate(saSql);
            }
            oStmt.close(); oStmt = null;
         }
         catch (Exception oEx) {
            // The failure is logged and not rethrown, so the error summary below is still logged.
            try {oStmt.close();} catch (Exception oEx1) {}
            Util_Logger.error(logger,
               "Error updating STATUS for request ID "+itsRequestId+": "+oEx.getMessage(),
               oEx);
         }
         // The summary wording depends on how many distinct messages were collected: none, exactly
         // one (quoted in the log), or several.
         if (itsHasError) {
            if (itsErrorMessages.size() == 0) {
               Util_Logger.errorNoRaise(logger,
                     "Detected indeterminate error in AEMO response to request ID "+itsRequestId);
            }
            else if (itsErrorMessages.size() == 1) {
               String saMsg = itsErrorMessages.get(0);
               Util_Logger.errorNoRaise(logger,
                     "Detected error in AEMO response to request ID "
                        +itsRequestId+": "+saMsg);
            }
            else {
               Util_Logger.errorNoRaise(logger,
                     "Detected multiple errors in AEMO response to request ID "+itsRequestId);
            }
         }
      }
   }
}
