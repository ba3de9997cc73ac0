package au.com.dranedex.Pdr.Loader.Recovery;

import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecord;
import au.com.dranedex.Pdr.Loader.Config.pdrReportTypeConfig;
import au.com.dranedex.Pdr.Loader.pdrLoader;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.CSV.CsvWriter;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Database.DbHandlerMetadata;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/************************************** pdrSubscriptionThread *******************************************************

* Long running thread that manages the following:
  
 1) Subscription to the PDR data model of various report types
 2) Requesting of configurations which are not known to the system (done in response to changes to PDR_REPORT_RECORDS)
 3) Extracting a support dump -- reference data, PDR configuration reference data, system settings etc.
*/

public class pdrSubscriptionThread implements Runnable
{

    private static Logger logger =
        LoggerFactory.getLogger(pdrSubscriptionThread.class);
    
    /***************************************** Constants ************************************************************/
    
    /*******************************************************
    * 
    * Subscribe to a report type 
    * 
    */
    public static final String ACTION_SUBSCRIBE   = "SUBSCRIBE";
    
    /*******************************************************
    * 
    * Unsubscribe from a report type 
    * 
    */
    public static final String ACTION_UNSUBSCRIBE = "UNSUBSCRIBE";
    
    /***************************************** Fields ***************************************************************/
    
    /************************************************
    * 
    * Flag that indicates whether this thread is in an operational state or  not. 
    * Should wake and process every X minutes.
    * 
    */
    private volatile boolean itsIsReady = false;
    
    /***************************************************************
    * 
    * Process interval in seconds
    * 
    */
    private int itsProcessIntervalSecs;
    
    /*********************************************************
     * 
     * Dump file parameter -- days history
     */
    private int itsConfigDumpDaysHistory;
    
    /************************************************************
     * 
     * One-time flag that triggers a dump file to be produced
     * 
     */
    private boolean itsConfigDump;
    
    /********************************************
     * 
     * Whether to produce configuration requests automatically 
     * on detection of missing data
     */
    private boolean itsConfigAutoRequestEnabled;
    
    /***************************************************************
    * 
    * Whether to produce support dump requests from remote sites  
    * 
    */
    private boolean itsSupportDumpRequestEnabled;
    
    /***************************************** Constructors *********************************************************/
    
    /***********************************************************************
    *
    * Constructor -- load configuration
    * 
    */
    public pdrSubscriptionThread ()
        throws Exception
    {
        Util_Logger.info (logger,"Starting PDR subscription thread");
        
        Properties
            lProps;
        
        lProps = Util.getPropertiesObject (pdrLoader.PROPERTIES_FILE);
        
        // The property is read in minutes and defaults to 10. A value that is not an integer makes
        // parseInt throw, and the constructor then fails before itsIsReady is set.
        itsProcessIntervalSecs =
            Integer.parseInt(Util.getProperty (lProps,"file_subscription_interval","10"));
        
        /*********** The configured interval is in minutes, convert to seconds
         */
        itsProcessIntervalSecs = itsProcessIntervalSecs * 60;
       
        itsConfigDumpDaysHistory =
                Integer.parseInt (Util.getProperty (lProps,"config_dump_days_history","7"));
        
        itsConfigDump = false;
        
        itsConfigAutoRequestEnabled =
          Util.getProperty (lProps,"file_load_auto_config","false")
              .equalsIgnoreCase ("true");
        
        // Unlike automatic configuration requests, support dumps are on unless the property says
        // otherwise. Any value other than "true", in any case, turns the feature off.
        itsSupportDumpRequestEnabled =
                Util.getProperty (lProps,"file_load_remote_support_dump_request","true").equalsIgnoreCase ("true");
        
        // The flag is set last, so getIsReady is true only once every setting has parsed without
        // error.
        itsIsReady = true;
        return;
    }
    
    /*****************************************
     * 
     * Flag that indicates if the thread is in a ready state
     */
    public boolean getIsReady()
    {
      return itsIsReady;
    }
    
    /******************************************
     * Method that stops the thread
     */
    public void stop()
    {
      // This only ends run at the top of its next cycle, after any processing already under way
      // and the current sleep have finished. A dump request cuts that sleep short.
      itsIsReady = false;
    }
    
    /**************************************
     * 
     * Request a configuration dump on the next processing cycle
     */
    public void setConfigDump (boolean pConfigDump)
    {
      itsConfigDump = pConfigDump;
      return;
    }
    
    /********************************** generateRequestFileSubscription **************************************************/
    
    /*****************************************************************************************************************
    * 
    * Assemble a collection of subscription updates required for the current PDR and push this
    * back in the form of a request with a unique request sequence number
    *  
    * 
    */
    private String generateRequestFileSubscription (long                           pRequestId
                                                   ,Date                           pRequestDate
                                                   ,final List<pdrReportTypeConfig> pReportList
                                                   )
      throws ApplicationException
    {
      String
          lResult = null;
      
      lResult = new pdrDranedexRequest (false)
      {
        public int generateRequestFileBody (PrintWriter pWriter,long pRequestId,Date pRequestDate)
        {
          int
              lLineNumber = 1;
          
          String
              lAction;
          
          // The "I" line is the header and the "D" lines are data rows. Each data row must list
          // the same four trailing fields in the same order as the header.
          pWriter.println ("I,REQUEST,SUBSCRIPTION,1,PDR_REQUEST_ID,INSTANCE,REPORT_TYPE,ACTION");
          for (pdrReportTypeConfig lReport : pReportList)
          {
            // A report whose getSubscribe is false is sent as an unsubscribe, so every entry in
            // the update list produces exactly one line.
            lAction = lReport.getSubscribe() ?
                      ACTION_SUBSCRIBE :
                      ACTION_UNSUBSCRIBE;
                      
            pWriter.println ("D,REQUEST,SUBSCRIPTION,1,"
                            +pRequestId
                            +","
                            +getInstanceIdentifier()
                            +","
                            +lReport.getReportType()
                            +","
                            +lAction
                            );
                            
            // The count starts at 1 for the header line, so the value returned is the header plus
            // one line per report.
            lLineNumber++;
          }
                       
          return lLineNumber;
        }
      }
      .generateRequestFile (pRequestId, pRequestDate, "SUBSCRIPTION");
      
      return lResult;
    }
    
    /*********************************** generateRequestFileConfiguration *******************************************/
    
    /*****************************************************************************************************************
    * 
    * Assemble a collection of records that do not have known configurations and write these to a request file
    *  
    * 
    */
    private String generateRequestFileConfiguration (long                            pRequestId
                                                    ,Date                            pRequestDate
                                                    ,final List<pdrReportRecord>     pReportList
                                                    )
      throws ApplicationException
    {
      String
          lResult = null;
      
      lResult = new pdrDranedexRequest (false)
      {
        public int generateRequestFileBody (PrintWriter pWriter,long pRequestId,Date pRequestDate)
        {
          int
              lLineNumber = 1;
          
          // The trailing fields must match the order of the fields written on each "D" line below:
          // name, sub type, version.
          pWriter.println ("I,REQUEST,CONFIGURATION,1,PDR_REQUEST_ID,INSTANCE,REPORT_NAME,REPORT_SUB_TYPE,VERSION");
          for (pdrReportRecord lReport : pReportList)
          {
            pWriter.println ("D,REQUEST,CONFIGURATION,1,"
                            +pRequestId
                            +","
                            +getInstanceIdentifier()
                            +","
                            +lReport.getReportName()
                            +","
                            +lReport.getReportSubType()
                            +","
                            +lReport.getVersion()
                            );
                            
            lLineNumber++;
          }
                       
          return lLineNumber;
        }
      }
      .generateRequestFile (pRequestId, pRequestDate, "CONFIGURATION");
      
      return lResult;
    }

    
    /***************************************** generateSubscriptionRequest  ********************************************************/
    
    /**************************************************************************************************************
    * 
    * Collate subscription changes and write to a file request
    * 
    */
    private void generateSubscriptionRequest()
    {
      Connection
          lConnection = null;
      
      Statement
          lStatement = null;
      
      ResultSet
          lResultSet = null;
      
      DbHandler
          lDbHandler = DbManager.getDbHandler();
      
      String
          lSchema,lSql,lRequestFile;
    
      pdrConfigManager
          lConfigManager;
      
      long
          lRequestID;
      
      Date
          lDate;
      
      List<pdrReportTypeConfig>
          lSubscriptionList;
      
      try
      {
        lConfigManager       = pdrConfigManager.getInstance();
        lSubscriptionList    = lConfigManager.getReportSubscriptionUpdates();
        lSchema              = lConfigManager.getDefaultManagementSchema();
        
        /*************** Only generate files if there are subscription updates *********************/
        
        if (lSubscriptionList.size () > 0)
        {
          lConnection    = DbManager.getDbConnection();
          lStatement     = lConnection.createStatement();
          
          /*********** Get requestID and generate the filename so it can be written out to the 
           *           PDR_REQUEST_LOG
           */
          
          lRequestID     = lDbHandler.getSequence (lConnection,lSchema,"PDR_REQUEST_ID_SEQ");
          lDate          = new Date();
          
          Util_Logger.info (logger,"Requesting "+lSubscriptionList.size()+" subscription updates on request ID "+lRequestID);
          lRequestFile = generateRequestFileSubscription (lRequestID,lDate,lSubscriptionList);
          
          /************* We have the request file name so we can write to the PDR_REQUEST_LOG *********/
          
          lSql = "insert into "
                +lDbHandler.getTableReference (lSchema,"PDR_REQUEST_LOG")
                +" (PDR_REQUEST_ID,FILENAME,REQUEST_TYPE,REQUEST_DATE,STATUS,STATUS_DATE) " 
                +" values ("
                +lRequestID
                +",'"+lRequestFile+"','SUBSCRIPTION',"+lDbHandler.getSqlDate (lDate)+",'REQUESTED',"+lDbHandler.getSqlDate (lDate)
                +")";
          
          lStatement.executeUpdate (lSql);
          lStatement.close();
          // The commit covers only the log row. If the insert fails, the request file has already
          // been written but is never logged.
          lConnection.commit();
          
          // The connection is released only on this path. When the list is empty, no connection
          // was ever taken.
          DbManager.freeDbConnection (lConnection);
        }
      }
      catch (Exception pEx)
      {
        // The result set is always null here. Passing the statement as well releases whatever was
        // opened before the failure.
        DbManager.freeDbConnection (lConnection,lStatement,lResultSet);
        Util_Logger.errorNoRaise (logger,"Error performing subscription operation: "+pEx.getMessage(),pEx);
      }
      
      return;
    }
    
    /***************************************** generateConfigurationRequest ***********************************************************/
    
    /**************************************************************************************************************
    * 
    * Collate a set of configurations to be requested from the PDR_REPORT_RECORDS table
    * 
    */
    private void generateConfigurationRequest()
    {
      Connection
          lConnection = null;
      
      Statement
          lStatement = null;
      
      ResultSet
          lResultSet = null;
      
      DbHandler
          lDbHandler = DbManager.getDbHandler();
      
      String
          lSchema,lSql,lRequestFile;
      
      pdrConfigManager
          lConfigManager;
      
      long
          lRequestID;
      
      Date
          lDate;
      
      List<pdrReportRecord>
          lReportRecordList;
      
      try
      {
        lConfigManager     = pdrConfigManager.getInstance();
        lReportRecordList  = lConfigManager.getReportRecordNew();
        lSchema            = lConfigManager.getDefaultManagementSchema();
        
        /**************** If automatic management of configuration is not enabled then we only
         *                issue the warning.
         */
        
        if ((itsConfigAutoRequestEnabled == false)
            &&
            (lReportRecordList.size() > 0)
            )
        {
          Util_Logger.warning (logger,"Automated configuration management is disabled, detected "+lReportRecordList.size()+" missing configurations in PDR_REPORT_RECORDS");
          lReportRecordList.clear();
        }
        
        /************** Only generate files if there are configuration needs *******************/
        
        if (lReportRecordList.size() > 0)
        {
          lConnection    = DbManager.getDbConnection();
          lStatement     = lConnection.createStatement();
          
          /*********** Get requestID and generate the filename so it can be written out to the 
           *           PDR_REQUEST_LOG
           */
          
          lRequestID     = lDbHandler.getSequence (lConnection,lSchema,"PDR_REQUEST_ID_SEQ");
          lDate          = new Date();
          
          Util_Logger.info (logger,"Requesting "+lReportRecordList.size()+" configuration on request ID "+lRequestID);
          lRequestFile = generateRequestFileConfiguration (lRequestID,lDate,lReportRecordList);
          
          /************* We have the request file name so we can write to the PDR_REQUEST_LOG *********/
          
          lSql = "insert into "
                +lDbHandler.getTableReference (lSchema,"PDR_REQUEST_LOG")
                +" (PDR_REQUEST_ID,FILENAME,REQUEST_TYPE,REQUEST_DATE,STATUS,STATUS_DATE) " 
                +" values ("
                +lRequestID
                +",'"+lRequestFile+"','CONFIG',"+lDbHandler.getSqlDate (lDate)+",'REQUESTED',"+lDbHandler.getSqlDate (lDate)
                +")";
          
          lStatement.executeUpdate (lSql);
          lStatement.close();
          lConnection.commit();
          
          DbManager.freeDbConnection (lConnection);
        }
      }
      catch (Exception pEx)
      {
        DbManager.freeDbConnection (lConnection,lStatement,lResultSet);
        // This message reads "subscription operation" even though the failure came from a
        // configuration request.
        Util_Logger.errorNoRaise (logger,"Error performing subscription operation: "+pEx.getMessage(),pEx);
      }
      
      return;
    }
    
    /*************************** generateConfigurationDumpFile ********************************************/
    
    /*********************************************************************************************************
    * 
    * Generates a configuration dump file, optionally into a differently named directory. 
    *  
    * 
    */
    public String generateConfigurationDumpFile (long         pRequestID
                                                ,Date         pTimeStamp
                                                ,Connection   pConnection
                                                ,final int    pConfigDumpDaysHistory
                                                ,String       pDirectory
                                                ) 
        throws ApplicationException
    {
      String
        lResult = null;
      
      pdrDranedexRequest
        lRequest;
      
      /*************** Use overloaded subclass which provides dump for configuration data model etc
       */
      
      lRequest = new pdrDranedexRequest (true,"DUMP")
          {
            public int generateRequestFileBody (PrintWriter pWriter,long pRequestId,Date pRequestDate)
                throws ApplicationException
            {
              int
                  lLineNumber = 0;
              
              Date
                  lHistory;
              
              String
                  lRequestInfo;
              
              List<String>
                  lParamNames;
              
              Properties
                  lProperties;
              
              Statement
                  lStatement = null;
              
              ResultSet
                  lResultSet = null;
              
              DbHandler
                  lDbHandler = DbManager.getDbHandler();
              
              String
                  lSchemaName;
              
              pdrConfigManager
                  lConfigManager;
              
              CsvWriter
                  lWriter = null;
              
              List<String>
                  lSchemas,lTables;
              
              DbHandlerMetadata
                  lMetadata;
              
              List<DbHandlerField>
                  lFields;
            
              DbHandlerMetadataManager
                  lMetadataManager;
              
              /********* Apply a cut-off date history based on the number of days 
               */
              lHistory = Util.dateOffset (pRequestDate,-pConfigDumpDaysHistory,java.util.Calendar.DATE);
              
              // A request ID of zero or less is treated as having no request, so the log messages
              // leave out the "on request ID" suffix.
              lRequestInfo =
                  (pRequestId > 0)
                  ?
                  " on request ID "+pRequestId
                  :
                  "";
          
              Util_Logger.info (logger,"Extracting pdrLoader configuration data from "
                                      +Util.dateToStr (lHistory,"dd/MM/yyyy HH:mm:ss")+lRequestInfo
                                +"");
          
              lConfigManager = pdrConfigManager.getInstance();
              lSchemaName = lConfigManager.getDefaultManagementSchema();
              
              try
              {
                lWriter = new CsvWriter (pWriter);
                
                /************** Header: PDR_PROPERTIES *****************/
              
                lWriter.put ("I");
                // The second field is left blank on every "I" and "D" row in this section, so the
                // rows keep the same column positions as the request rows.
                lWriter.put ("");
                lWriter.put ("PDR_PROPERTIES");
                lWriter.put ("TYPE");
                lWriter.put ("NAME");
                lWriter.put ("VALUE");
                lWriter.nl();
                lLineNumber++;
                
                /******************** Dump System properties ***************************/
                
                lProperties = System.getProperties();
               
                // Property names are sorted so that dumps from different runs can be compared line
                // by line.
                lParamNames = new ArrayList<String>(lProperties.stringPropertyNames()); 
                Collections.sort (lParamNames);
                for (String lParam : lParamNames)
                {
                   lWriter.put ("D");
                   lWriter.put ("");
                   lWriter.put ("PDR_PROPERTIES");
                   lWriter.put ("SYSTEM");
                   lWriter.put (lParam);
                   lWriter.put (Util.noNull (lProperties.getProperty (lParam)));
                   lWriter.nl();
                   lLineNumber++;
                }
                
                /******************** Dump PDR Properties ***************************************/
                
                lProperties = Util.getPropertiesObject (pdrLoader.PROPERTIES_FILE);
                
                lParamNames = new ArrayList<String>(lProperties.stringPropertyNames()); 
                Collections.sort (lParamNames);
                for (String lParam : lParamNames)
                {
                  // Names starting with "#" or "-" are skipped, as are any names containing
                  // "PASSWORD" in any case. Those values never reach the dump.
                  if (lParam.startsWith ("#"))
                    continue;
                  
                  else if (lParam.startsWith ("-"))
                     continue;
                  
                  else if (lParam.toUpperCase().indexOf ("PASSWORD") >= 0)
                    continue;
                  
                  else
                  {
                    lWriter.put ("D");
                    lWriter.put ("");
                    lWriter.put ("PDR_PROPERTIES");
                    lWriter.put ("APPLICATION");
                    lWriter.put (lParam);
                    lWriter.put (Util.noNull (lProperties.getProperty (lParam)));
                    lWriter.nl();
                    lLineNumber++;
                  }
                }
                
                /***************** Extract a reference to destination tables and schemas in the current
                 *              configuration records. This way we can stream data model structures for the data
                 *              model for the appropriate types
                 */
               
                lStatement = null;
                lResultSet = null;
                
                lSchemas = new ArrayList<String>();
                lTables  = new ArrayList<String>();
                
                try
                {
                  lStatement = pConnection.createStatement();
                  // Destinations starting with "<" are excluded by the LIKE filter, so they do not
                  // appear among the tables whose structure is dumped.
                  lResultSet  = lStatement.executeQuery ("select distinct DESTINATION_SCHEMA, DESTINATION_TABLE from "
                                                         +lDbHandler.getTableReference (lSchemaName,"PDR_REPORT_RECORDS")
                                                         +" where DESTINATION_TABLE not like '<%' order by DESTINATION_TABLE"
                                                        );
              
                  while (lResultSet.next())
                  {
                    lSchemas.add (lResultSet.getString(1));
                    lTables.add (lResultSet.getString(2));
                  }
                  
                  lResultSet.close();
                  lStatement.close();
                }
                catch (Exception pEx)
                {
                  /*************** This is okay from point of view of backup **************************/
                  if (lResultSet != null)
                    lResultSet.close();
                  
                  if (lStatement != null)
                    lStatement.close();
                }
                    
                /********************** Column headings for data model streams **********************/
                
                lWriter.put ("I");
                lWriter.put ("");
                lWriter.put ("DATA_MODEL");
                lWriter.put ("TABLE_NAME");
                lWriter.put ("COLUMN_NAME");
                lWriter.put ("COLUMN_ID");
                lWriter.put ("PRIMARY_KEY");
                lWriter.put ("COLUMN_TYPE");
                lWriter.put ("LENGTH");
                lWriter.put ("SCALE");
                lWriter.nl();
                lLineNumber++;
                
                /*************** Stream the data model structures for each type. Use the metadata
                 *              manager to extract this information
                 */
                
                lMetadataManager = DbHandlerMetadataManager.getInstance();
                // Schema and table names are kept in two parallel lists filled in the same order,
                // so the same index always gives a matching pair.
                for (int lIndex=0; lIndex < lTables.size(); lIndex++)
                {
                  String lTableSchema = lSchemas.get (lIndex);
                  String lTableName = lTables.get (lIndex);
                  
                  // A table whose metadata cannot be read is logged and skipped, and the loop
                  // moves on to the next one.
                  try
                  {
                    lMetadata       = lMetadataManager.getMetadata (pConnection,DbManager.getDbHandler(), lTableSchema, lTableName);
                  
                  /****************** Extract fields and sort from the metadata object ********/
                  
                    lFields = new ArrayList<DbHandlerField>();
                    lFields.addAll (lMetadata.getColumnList().values());
                    // Sorted by column number, so the columns come out in table order for each table.
                    lFields.sort (Comparator.comparingInt (DbHandlerField::getColumnNumber));
               
                    /****************** Write all data model lines ******************************/
                  
                    for (DbHandlerField lField : lFields)
                    {
                      lWriter.put ("D");
                      lWriter.put ("");
                      lWriter.put ("DATA_MODEL");
                      lWriter.put (lMetadata.getTable());
                      lWriter.put (lField.getFieldName());
                      lWriter.put (Integer.toString (lField.getColumnNumber()));
                      lWriter.put (Boolean.toString (lField.getIsPrimaryKey()));
                      lWriter.put (lField.getFieldType());
                      lWriter.put (Integer.toString (lField.getDataLength()));
                      lWriter.put (Integer.toString (lField.getDataScale()));
                      lWriter.nl();
                      lLineNumber++;
                    }
                  }
                  catch (Exception pEx)
                  {
                    /*************** Exclude target and unable to be retrieved ***********************/
                    Util_Logger.warning (logger,"Error extracting database metadata for "
                                        +                                       
                                        (((Util.isBlank (lTableSchema)))
                                         ?
                                         ""
                                         :
                                         lTableSchema+"."
                                         )
                                        +lTableName+":"+pEx.getMessage()
                                        );
                  }
                }
                
                // Closing the CSV writer may also close the shared PrintWriter. That is the same
                // writer used by the table exports below, so this order matters when changing
                // either step.
                lWriter.flush();
                lWriter.close();
              }
              catch (Exception pEx)
              {
                /***************** Failed to extract property information ********************/
                if (lWriter != null)
                {
                  try
                  {
                    lWriter.close();
                  }
                  catch (Exception pEx1)
                  {
                    /************ Ignore failure to close the writer **********/
                  }
                }
                // Any failure in the property or data model sections is logged and does not end
                // the dump. The table exports below still run.
                Util_Logger.error (logger,"Error extracting system properties :"+pEx.getMessage(),pEx);
              }
              
              /******************************* Backup contents of configuration records *****************************/
              
              lLineNumber += DbUtilities.tableExport (pConnection
                                                     ,lDbHandler.getTableReference (lSchemaName,"PDR_CONFIG")
                                                     ,"PARAM_NAME"
                                                     ,pWriter
                                                     );
              
             
              lLineNumber += DbUtilities.tableExport (pConnection
                                                     ,lDbHandler.getTableReference (lSchemaName,"PDR_REPORT_ROW_FILTERS")
                                                     ,"ROW_FILTER_TYPE"
                                                     ,pWriter
                                                     );
              
              lLineNumber += DbUtilities.tableExport (pConnection
                                                     ,lDbHandler.getTableReference (lSchemaName,"PDR_REPORT_TRANSFORMS")
                                                     ,"TRANSFORM_TYPE"
                                                     ,pWriter
                                                     );
              
              lLineNumber += DbUtilities.tableExport (pConnection
                                                     ,lDbHandler.getTableReference (lSchemaName,"PDR_REPORT_TYPE_CONFIG")
                                                     ,"REPORT_TYPE"
                                                     ,pWriter
                                                     );
              
              lLineNumber += DbUtilities.tableExport (pConnection
                                                     ,lDbHandler.getTableReference (lSchemaName,"PDR_REPORT_RECORDS")
                                                     ,"REPORT_NAME,REPORT_SUB_TYPE,VERSION"
                                                     ,pWriter
                                                     );
              
              lLineNumber += DbUtilities.tableExport (pConnection
                                                     ,lDbHandler.getTableReference (lSchemaName,"PDR_REPORT_RECORD_MAPPING")
                                                     ,"REPORT_NAME,REPORT_SUB_TYPE,VERSION"
                                                     , pWriter
                                                     );
              
              lLineNumber += DbUtilities.tableExport (pConnection
                                                     ,lDbHandler.getTableReference (lSchemaName,"PDR_REPORT_AUDIT_SUMMARY")
                                                     ,"REPORT_TYPE,REPORT_NAME,REPORT_SUB_TYPE,VERSION"
                                                     ,pWriter
                                                     );
              
              /***************** Report audit is configurable in terms of history. Audit records referenced
               *            by the audit summary are always included. ***********/
              
              lLineNumber += DbUtilities.tableExport (pConnection
                                                     ,lDbHandler.getTableReference (lSchemaName,"PDR_REPORT_AUDIT")
                                                     ,"((FILE_RECEIVE_TIME > "
                                                      +lDbHandler.getSqlDate (lHistory)
                                                      +")  or (PDR_REPORT_ID in (select PDR_REPORT_ID from "
                                                      +lDbHandler.getTableReference (lSchemaName,"PDR_REPORT_AUDIT_SUMMARY")
                                                      +" where PDR_REPORT_ID is NOT NULL)))"
                                                     ,"PDR_REPORT_ID"
                                                     ,pWriter
                                                     );
              
              lLineNumber += DbUtilities.tableExport (pConnection
                                                     ,lDbHandler.getTableReference (lSchemaName,"PDR_REQUEST_LOG")
                                                     ,"PDR_REQUEST_ID"
                                                     ,pWriter
                                                     );
              
              lLineNumber += DbUtilities.tableExport (pConnection
                                                     ,lDbHandler.getTableReference (lSchemaName,"PDR_MANIFEST_LOG")
                                                     ,"EVENT_QUEUE_ID,FILE_ID,CONFIDENTIALITY"
                                                     ,pWriter
                                                     );
              
              lLineNumber += DbUtilities.tableExport (pConnection
                                                     ,lDbHandler.getTableReference (lSchemaName,"PDR_MARKET_CONFIG")
                                                     ,"MARKET"
                                                     ,pWriter
                                                     );
              
              lLineNumber += DbUtilities.tableExport (pConnection
                                                     ,lDbHandler.getTableReference (lSchemaName,"PDR_MANIFEST_REQUEST")
                                                     ,"MARKET,PDR_REQUEST_ID"
                                                     ,pWriter
                                                     );

              /************** Backup of data model audit tables that exist in the database */
              
              try { lProperties = Util.getPropertiesObject(pdrLoader.PROPERTIES_FILE); }
              catch (java.io.IOException pEx) { throw new ApplicationException("Error reading " + pdrLoader.PROPERTIES_FILE + ": " + pEx.getMessage()); }
              // Names may include a schema prefix. Only the last dot separates the schema from the
              // table, so "A.B.T" splits into schema "A.B" and table "T".
              String[] lAuditTables = Util.getColumns (Util.getProperty(lProperties, "data_model_audit_tables", "GAS_DATA_MODEL_AUDIT,MMS_DATA_MODEL_AUDIT"), ',');
              
              if (lAuditTables != null) 
              {
            	  for (String lAuditTable : lAuditTables) 
            	  {
            		  // Blank entries, such as those left by a trailing comma, are ignored.
            		  if (Util.isBlank(lAuditTable))
            			  continue;
            		  
            		  int lDot = lAuditTable.lastIndexOf('.');
            		  String lAuditSchema = null;
            		  String lAuditTableNoSchema = null;
            		  
            		  if (lDot < 0) 
            		  {
            			  lAuditTableNoSchema = lAuditTable;
            		  }
            		  else 
            		  {
            			  lAuditSchema = lAuditTable.substring(0, lDot);
            			  lAuditTableNoSchema = lAuditTable.substring(lDot+1);
            			  
            		  }
            		  Util_Logger.debug (logger, "Detected data model audit table "+lAuditTable+",  table_name="+lAuditTableNoSchema+"   schema="+lAuditSchema);
            		  
            		  // Tables that do not exist are skipped without logging an error. A null
            		  // schema is passed when the name has no dot.
            		  if (lDbHandler.checkTableExists(pConnection, lAuditSchema, lAuditTableNoSchema)) 
            		  {
            			  // The name is passed exactly as configured, with no row filter and no
            			  // ordering, so the whole table is exported.
            			  lLineNumber += DbUtilities.tableExport (pConnection, lAuditTable, null, pWriter);
            		  }
            	  }
              }
              
              /****************** Log completion of the extract ********************/
              
              Util_Logger.info (logger,"Completed pdrLoader configuration data extract"+lRequestInfo);
              return lLineNumber;
            }
          }
      ;
      
      // A blank directory leaves the request object to use its own directory.
      if (Util.isBlank (pDirectory) == false)
        lRequest.setRequestDir (pDirectory);
      
      lResult = lRequest.generateRequestFile (pRequestID,pTimeStamp,"SUPPORT");

      return lResult;
    }
    
   /******************************** generateConfigurationDump() ******************************************************/
   
    /*********************************************************************************************************
    * 
    * Method that generates a special request type called "DUMP" that details pdrLoader configuration
    *  
    * 
    */
    public void generateConfigurationDump() 
    {
      Connection
          lConnection = null;
        
      Statement
          lStatement = null;
      
      ResultSet
          lResultSet = null;
      
      DbHandler
          lDbHandler = DbManager.getDbHandler();
      
      String
          lRequestFile,lSql,lSchema;
      
      Date
          lDate;
      
      long
          lRequestID;
      
      pdrConfigManager
          lConfigManager;
      
      lConfigManager = pdrConfigManager.getInstance();
      lSchema = lConfigManager.getDefaultManagementSchema();
      
      try
      {
        lConnection    = DbManager.getDbConnection();
        lStatement     = lConnection.createStatement();
        
        /*********** Get requestID and generate the filename so it can be written out to the 
         *           PDR_REQUEST_LOG
         */
        
        lRequestID     = lDbHandler.getSequence (lConnection,lSchema,"PDR_REQUEST_ID_SEQ");
        lDate          = new Date();
        
        /**************** Only produce the dump file when support dump requests are enabled
         */
        
        lRequestFile  =
            (itsSupportDumpRequestEnabled)
            ?
            generateConfigurationDumpFile (lRequestID,lDate,lConnection,itsConfigDumpDaysHistory,null)
            :
              "";               
              
        if (!itsSupportDumpRequestEnabled)
        {
          Util_Logger.warning (logger,"Rejected remote support dump file request as feature has been disabled");
        }
        
        /************* We have the request file name so we can write to the PDR_REQUEST_LOG *********/
            
        lSql = "insert into "
                  +lDbHandler.getTableReference (lSchema,"PDR_REQUEST_LOG")
                  +" (PDR_REQUEST_ID,FILENAME,REQUEST_TYPE,REQUEST_DATE,STATUS,STATUS_DATE) " 
                  +" values ("
                  +lRequestID
                  +",'"+lRequestFile+"','SUPPORT',"+lDbHandler.getSqlDate (lDate)
                  +",'"+
                       ((itsSupportDumpRequestEnabled)
                        ?
                        "SUCCESS"
                        :
                        "REJECTED"
                       )
                  +"',"+lDbHandler.getSqlDate (lDate)
                  +")";
          
        lStatement.executeUpdate (lSql);
        lStatement.close();
        lConnection.commit();
          
        // The connection is passed in to the dump generator, so it must stay open until the file
        // is finished. It is released only after the log row has been committed.
        DbManager.freeDbConnection (lConnection);
        
              
      }
      catch (Exception pEx)
      {
        // A failure while building the dump means no log row is written. The request ID already
        // taken from the sequence is left unused.
        DbManager.freeDbConnection (lConnection,lStatement,lResultSet);
        Util_Logger.errorNoRaise (logger,"Error performing configuration dump: "+pEx.getMessage(),pEx);
      }
      
      
      return;
    }
    
    /****************************************** run (Runnable) ******************************************************/
    
    /*****************************************************************************************************************
    * 
    * pdrSubscriptionThread main process loop 
    * 
    */
    public void run()
    {
      int
          lProcessInterval,lIntervalWaitTime;
      
      /********* Processing continues whilst thread is marked as ready 
       */
      
      while (itsIsReady)
      {
        Util_Logger.info (logger,"Commencing subscription process");
        
        // Subscription requests are produced before configuration requests in every cycle. Each
        // method catches and logs its own errors, so a failure in one does not stop the other or
        // end the loop.
        generateSubscriptionRequest();
        generateConfigurationRequest();
        
        // itsConfigDump is not volatile, so a request from another thread may not be seen at once.
        // The flag is cleared only after the dump has been attempted, so a request that arrives
        // while a dump is running is lost.
        if (itsConfigDump)
        {
          generateConfigurationDump();
          
          /*********** Reset configuration dump flag on completion ************/
          
          itsConfigDump = false;
        }
        
        /************ Sleep for the configured interval, waking early if a dump is requested 
         */
        
        lProcessInterval = itsProcessIntervalSecs;
        lIntervalWaitTime = 0;
        
        try
        {
          Util_Logger.debug (logger,"Sleeping for "+lProcessInterval+" seconds in subscription thread");
          
          // The wait is polled in 100 ms steps rather than one long sleep so that a dump requested
          // through setConfigDump ends the wait early instead of waiting out the full interval.
          // Example: the default of 10 minutes gives 600 seconds, so up to 6000 polls of 100 ms
          // before the next cycle.
          while ((itsConfigDump == false)
                 &&  
                 (lIntervalWaitTime < (lProcessInterval*1000))
                 )
          {
            // An interrupt throws out of the inner loop and is swallowed below, so the outer loop
            // simply starts the next cycle at once. The thread only ends when stop clears
            // itsIsReady.
            Thread.sleep (100); 
            lIntervalWaitTime += 100;
          }
        }
        catch (Exception pEx)
        {
          /********* No action required here ************/
        }
      }
      
    }

}
