/*
 * Handles subscription response rows purely for their side effect and never loads them. For each
 * row whose status is SUCCESS, it clears SUBSCRIPTION_REQUESTED for the row's report type in the
 * report type config table. Other statuses are logged with their reason. registerColumns must run
 * before getRowValid so the column indexes are set.
 */
package au.com.dranedex.Pdr.Loader.RowFilters;

import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader row filter class to update requested flag for each report type 
 * subscribed.
 */
public class pdrRowFilterSubscription extends pdrRowFilterInt {

   // Static data
   private static Logger logger = LoggerFactory.getLogger(pdrRowFilterSubscription.class);

   // Internal data
   private int itsReportTypeIndex;
   private int itsActionIndex;
   private int itsStatusIndex;
   private int itsReasonIndex;
   
   // Register status columns
   public void registerColumns(Connection oConn, String saColumnNames[], String saFileColumnNames[]) {
      // Each index is checked with >= 0 before use, and a negative value makes getRowValid skip
      // all processing.
      itsReportTypeIndex = findColumn("REPORT_TYPE",saColumnNames);
      itsActionIndex = findColumn("ACTION",saColumnNames);
      itsStatusIndex = findColumn("STATUS",saColumnNames);
      itsReasonIndex = findColumn("REASON",saColumnNames);
   }
   
   // Method to process subscription responses; rows are never loaded
   public boolean getRowValid(String saRowData[], Connection oConn, DbHandler oDb, pdrLoaderTask oTsk)
         throws ApplicationException {
      // This is never set to true, so every row is dropped from the load after it has been
      // processed.
      boolean lLoad = false;
      // Processing needs the report type, status and action columns, and if any of them is absent
      // the row is ignored.
      if (itsReportTypeIndex >= 0) {
         if (itsStatusIndex >= 0) {
            if (itsActionIndex >= 0) {
               Statement oStmt = null;
               try {
                  String saReportType = saRowData[itsReportTypeIndex];
                  String saAction = saRowData[itsActionIndex];
                  String saStatus = saRowData[itsStatusIndex];
                  String saReason = saRowData[itsReasonIndex];
                  // Only SUCCESS, in any letter case, updates the config table. Every other status
                  // is logged as a warning with its reason.
                  if (saStatus.equalsIgnoreCase("SUCCESS")) {
                     // Single quotes in the report type are doubled so the value embeds as an SQL
                     // string literal.
                     String saSql = "update "
                        +DbManager.getDbHandler().getTableReference(
                              pdrConfigManager.getInstance().getDefaultManagementSchema(),
                              "PDR_REPORT_TYPE_CONFIG")
                        +" set SUBSCRIPTION_REQUESTED = 0"
                        +" where REPORT_TYPE = '"+String.valueOf(saReportType).replace("'", "''")+"'";
                     oStmt = oConn.createStatement();
                     // An update count of exactly 1 means the report type was found. A count of 0,
                     // or more than 1, is logged as an undefined report type.
                     if (oStmt.executeUpdate(saSql) == 1) {
                        Util_Logger.info(logger,
                              "Completed "+saAction+" for report "+saReportType);
                     }
                     else {
                        Util_Logger.warning(logger,
                           "Undefined report type "+saReportType
                           +" detected when processing "+saAction+" action");
                     }
                  }
                  else {
                     Util_Logger.warning(logger,
                           "Failed subscription action "+saAction+"  processing report type "
                           +saReportType+": "+saReason);
                  }
               }
               catch (Exception oEx) {
                  // The exception is logged and not rethrown, so a failing row does not stop the
                  // block and is still not loaded.
                  Util_Logger.error(logger,
                     "Detected exception in subscription row filter: "+oEx.getMessage());
               }
               finally {
                  // Any exception from close is ignored, including when no statement was created
                  // because the status was not SUCCESS.
                  try {oStmt.close();} catch (Exception oEx) {}
               }
            }
         }
      }
      return lLoad;
   }
   
   // Method to provide SQL criteria to select the data
   public String getRowSqlCriteria() {
      // Returns null, so this filter adds no SQL selection criteria.
      return null;
   }
}
