/*
 * Filters manifest response rows by instance and collects details from the accepted rows: the
 * latest delivery datetime, the last request ID and the last market. These values are kept in
 * fields between calls. The loader is expected to call registerColumns first to locate the
 * columns, then getRowValid for each row, then completedDataBlock. completedDataBlock uses the
 * collected values to mark the manifest log as RECONCILE and the request log as SUCCESS. When a
 * market was seen, it also stamps the manifest request with its end datetime and SUCCESS.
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
import java.sql.PreparedStatement;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to process return manifest details.  Updates manifest request 
 * end date and status (which is identified in the last row of data).
 */
public class pdrRowFilterManifestProcess extends pdrRowFilterInt {

   // Static data
   private static Logger logger = LoggerFactory.getLogger(pdrRowFilterManifestProcess.class);

   // Internal data
   private String itsInstanceIdentifier;
   private int itsInstanceIndex;
   private int itsDeliveryDateIndex;
   private int itsRequestIndex;
   private String itsRequestId;
   private Date itsMaxDate;
   private int itsMarketIndex;
   private String itsMarket;

   // Method to register required input columns
   public void registerColumns(Connection oConn, String saColumnNames[], String saFileColumnNames[]) {
      // Every index is tested with >= 0 before it is used, so a negative result is treated as a
      // column absent from this block.
      itsInstanceIndex = findColumn("INSTANCE",saColumnNames);
      itsDeliveryDateIndex = findColumn("PARTICIPANT_EVENT_DATETIME",saColumnNames);
      itsRequestIndex = findColumn("MANIFEST_REQUEST_ID",saColumnNames);
      itsMarketIndex = findColumn("MARKET",saColumnNames);
      // The default is the empty string, so when the property is unset, only rows whose INSTANCE
      // value is empty pass the check in getRowValid.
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
         // A rejected row contributes nothing to the date, request ID or market collected below.
         iValid = saRowData[itsInstanceIndex].equalsIgnoreCase(itsInstanceIdentifier);
      }
      if (iValid) {
         if (itsDeliveryDateIndex >= 0) {
            try {
               // The handler comes from DbManager, and its Java date format is used to parse the
               // delivery datetime text.
               oDb = DbManager.getDbHandler();
               Date oDat = Util.strToDate(saRowData[itsDeliveryDateIndex],oDb.getJavaDateFormat());
               // Keeps the running maximum. For example, rows dated 10:00, 09:00 and 11:00 leave
               // itsMaxDate at 11:00.
               if (itsMaxDate == null) {
                  itsMaxDate = oDat;
               }
               else if (itsMaxDate.before(oDat)) {
                  itsMaxDate = oDat;
               }
            }
            catch (Exception oEx) {
               // A parse failure is only logged: the row stays valid and itsMaxDate keeps its
               // earlier value.
               Util_Logger.error(logger,
                     "Error extracting delivery date from data "+saRowData[itsDeliveryDateIndex]+": "
                     +oEx.getMessage(),
                     oEx);
            }
         }
         if (itsRequestIndex >= 0) {
            // Each accepted row overwrites the request ID, so the last accepted row's value is the
            // one used in completedDataBlock.
            itsRequestId = saRowData[itsRequestIndex];
         }
         if (itsMarketIndex >= 0) {
            itsMarket = saRowData[itsMarketIndex];
         }
      }
      return iValid;
   }

   // Method to provide SQL criteria to select the data
   public String getRowSqlCriteria() {
      StringBuffer oSql = new StringBuffer();
      // Rows that already carry any of these four statuses are left out of the selection.
      oSql.append("STATUS not in ('ABANDONED','MISSING','SUCCESS','REQUESTED')");
      return oSql.toString();
   }
   
   // Method to update manifest request end date
   public void completedDataBlock(Connection oConn) throws ApplicationException {
      // Nothing is written unless the block has a request column and at least one delivery date
      // parsed successfully.
      if (itsRequestIndex >= 0) {
         if (itsMaxDate != null) {
            PreparedStatement oStmt = null;
            pdrConfigManager oCfg = pdrConfigManager.getInstance();
            DbHandler oDb = DbManager.getDbHandler();
            try {
               // A single timestamp is shared by every STATUS_DATE set below, so the three tables
               // record the same time.
               Date oNow = new Date();
               String saSql = "update "
                  +oDb.getTableReference(oCfg.getDefaultManagementSchema(),"PDR_MANIFEST_LOG")
                  +" set STATUS = 'RECONCILE' "
                  +",STATUS_DATE = "+oDb.getSqlDate(oNow)
                  +" where MANIFEST_REQUEST_ID = ?";
               // The request ID is bound as a parameter, while the dates are embedded as SQL text
               // produced by the handler.
               oStmt = oConn.prepareStatement(saSql);
               oStmt.setString(1, itsRequestId);
               oStmt.executeUpdate();
               oStmt.close(); oStmt = null;
               // The same request ID is matched against PDR_REQUEST_ID in the request log.
               saSql = "update "
                  +oDb.getTableReference(oCfg.getDefaultManagementSchema(),"PDR_REQUEST_LOG")
                  +" set STATUS = 'SUCCESS' ,STATUS_DATE = "+oDb.getSqlDate(oNow)
                  +" where PDR_REQUEST_ID = ?";
               oStmt = oConn.prepareStatement(saSql);
               oStmt.setString(1, itsRequestId);
               oStmt.executeUpdate();
               oStmt.close(); oStmt = null;
               
               // Update the manifest request record for response
               if (!Util.isBlank(itsMarket)) {
                  saSql = "update "
                     +oDb.getTableReference(oCfg.getDefaultManagementSchema(),"PDR_MANIFEST_REQUEST")
                     +" set MANIFEST_END_DATETIME = "+oDb.getSqlDate(itsMaxDate)
                     +" ,STATUS = 'SUCCESS' ,STATUS_DATE = "+oDb.getSqlDate(oNow)
                     +" where PDR_REQUEST_ID = ? and MARKET = ?";
                  oStmt = oConn.prepareStatement(saSql);
                  oStmt.setString(1, itsRequestId);
                  oStmt.setString(2, itsMarket);
                  oStmt.executeUpdate();
                  oStmt.close(); oStmt = null;
               }
            }
            catch (Exception oEx) {
               // Any exception from close is ignored, including when no statement is open. The
               // error is logged and not rethrown, and updates already executed before the failure
               // are not undone here.
               try {oStmt.close();} catch (Exception oEx1) {}
               Util_Logger.error(logger,
                     "Error updating manifest_end_datetime for request ID "
                     +itsRequestId+": "+oEx.getMessage(),oEx);
            }
         }
      }
   }
}
