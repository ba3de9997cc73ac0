package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrReportAuditSummary;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecord;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dranedex.Pdr.Loader.RowFilters.pdrRowFilterConfigUpdate;
import au.com.dranedex.Pdr.Loader.RowFilters.pdrRowFilterDatainterchangeAckProcess;
import au.com.dranedex.Pdr.Loader.RowFilters.pdrRowFilterInt;
import au.com.dranedex.Pdr.Loader.RowFilters.pdrRowFilterManifestProcess;
import au.com.dranedex.Pdr.Loader.RowFilters.pdrRowFilterResponseProcess;
import au.com.dranedex.Pdr.Loader.RowFilters.pdrRowFilterSubscription;
import au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxComputedReportId;
import au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxInt;
import au.com.dranedex.Pdr.Loader.pdrLoader;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbPreparedStatementParam;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the class that handles processing of data records using a hierarchy that provides for mapping from
 * the record structure contained in a PDR report csv file to the data model for the table that report data is to
 * be inserted into.
 */
public class pdrReportRecordProcess {
    // Logging support
    private static Logger logger = LoggerFactory.getLogger(pdrReportRecordProcess.class);

    // Well known column name
    private static final String PDR_REPORT_ID = "PDR_REPORT_ID";

    // Fields representing data matching a config record row
    private String itsTransactionType;
    private List<pdrReportRecordMapping> itsRecordMappings;
    private pdrRowFilterInt[] itsRowFilter;
    private pdrReportRecord itsReportRecord;

    /* Fields used to track report record processing status.
	 * Used for report audit table update. */
    private Date itsReportProcessStartTime;
    private Date itsReportProcessEndTime;
    private int itsLoadedRecords;

    //Prepared statement support
    private PreparedStatement itsPstmtIns;
    private Map<Integer, Integer> itsPstmtInsMetaData;

    private PreparedStatement itsPstmtUpd;
    private Map<Integer, Integer> itsPstmtUpdMetaData;

    private int[] itsPkIndex;
    private boolean itsInsertCheckForExistance;

    /**
     * Chooses the row filters from the report name and sub-type. Known PDR_REPORT and RESPONSE
     * reports get fixed filters, and other reports use the configured filter class list. Any
     * exception is only logged, so the object can be left with no filters or no transaction type.
     */
    public pdrReportRecordProcess(pdrReportRecord reportRecord, String transactionType) throws ApplicationException {
        try {
            // setup a filter to perform any report specific pre-processing of records
            itsReportRecord = reportRecord;
            itsRecordMappings = new ArrayList<pdrReportRecordMapping>();

            itsReportProcessStartTime = new Date();
            List rowFilterClass = itsReportRecord.getRowFilterClass();
            if (itsReportRecord.getReportName().equalsIgnoreCase("PDR_REPORT")) {
                if (itsReportRecord.getReportSubType().equalsIgnoreCase("MANIFEST")) {
                    itsRowFilter = new pdrRowFilterInt[]{
                            new pdrRowFilterManifestProcess()
                    };

                } else if (itsReportRecord.getReportSubType().equalsIgnoreCase("TABLE")) {
                    itsRowFilter = new pdrRowFilterInt[]{
                            new pdrRowFilterConfigUpdate()
                    };
                }
            } else if (itsReportRecord.getReportName().equalsIgnoreCase("RESPONSE")) {
                if (itsReportRecord.getReportSubType().equalsIgnoreCase("DATA_INTERCHANGE_ACK")) {
                    itsRowFilter = new pdrRowFilterInt[]{
                            new pdrRowFilterDatainterchangeAckProcess()
                    };

                } else if (itsReportRecord.getReportSubType().equalsIgnoreCase("SUBSCRIPTION")) {
                    // Subscription responses run the general response filter first, then the
                    // subscription filter.
                    itsRowFilter = new pdrRowFilterInt[]{
                            new pdrRowFilterResponseProcess(),
                            new pdrRowFilterSubscription()
                    };

                } else {
                    itsRowFilter = new pdrRowFilterInt[]{
                            new pdrRowFilterResponseProcess()
                    };
                }
            } else if (rowFilterClass.size() > 0) {
                pdrConfigManager config = pdrConfigManager.getInstance();
                itsRowFilter = new pdrRowFilterInt[rowFilterClass.size()];
                for (int i = 0; i < rowFilterClass.size(); i++) {
                    String filterClassName = (String) rowFilterClass.get(i);
                    itsRowFilter[i] = config.getRowFilter(filterClassName);
                    // Only the first configured filter receives the row filter parameters.
                    if (i == 0) {
                        itsRowFilter[i].setParam1(itsReportRecord.getRowFilterParameter1());
                        itsRowFilter[i].setParam2(itsReportRecord.getRowFilterParameter2());
                    }
                }
            }

            // The explicit transaction type is used when not blank. Otherwise the record's
            // configured type is used. A null result is turned into a non-null value.
            itsTransactionType = Util.noNull(Util.isBlank(transactionType, itsReportRecord.getTransactionType()));
        } catch (Exception e) {
            Util_Logger.error(logger, "Error in report record process constructor: " + e.getMessage(), e);
        }
    }

    /**
     * Called before the report records that match a NEM config file record are processed. Matches the configured column
     * mappings against the csv file columns and the destination table, registers the columns with the row filters and
     * data transforms and prepares the insert and update statements required by the transaction type.
     *
     * @param conn           Connection to the database to trap metadata info about the columns in the table being processed (because we may set column
     *                       level filter flags based on whether the table supports a column or not)
     * @param dbHandler      Handler for the specific rdbms we are talking to. Used to advise valid SQL syntax for this rdbms.
     * @param csvColumnNames The names of column headings in the file we are processing records from
     * @param reportDate     The date associated with the report file we are processing.
     * @return Flag indicates that there are still columns to be processed or not. This will happen where there are columns in the csv
     * file that are not supported by the database model.
     * @throws Exception
     */
    public boolean setupForProcessing(Connection conn, DbHandler dbHandler, String[] csvColumnNames, Date reportDate, pdrLoaderTask task) throws Exception {
        boolean retValue = false;

        itsLoadedRecords = 0;
        itsRecordMappings.clear();

        /* The itsRecordMappings store information of config table column definitions which are in both
		 * the config table and the table definition. We actually start with only the columns which exist
		 * in the csv file being processed. If a csv file column is found without a corresponding
		 * configuration item we add it as well.
		 * Following this we check that the config defined record columns are supported by the destination
		 * table definition and remove any that are not */
        for (int i = 0; i < itsReportRecord.getNoColumns(); i++) {
            pdrReportRecordMapping col = (pdrReportRecordMapping) itsReportRecord.getColumn(i).clone();
            col.setCsvFileColumnNo(-1);

            if (col.getIsComputed() == false) {
                // add the column if it is also part of the csv file, replace possible column aliasing
                for (int j = 0; j < csvColumnNames.length; j++) {
                    // If the csv header names the same source column more than once, the last
                    // match wins.
                    if (col.getSourceColumn().equalsIgnoreCase(csvColumnNames[j])) {
                        col.setCsvFileColumnNo(j);
                    }
                }
                if (col.getCsvFileColumnNo() >= 0) {
                    itsRecordMappings.add(col);
                    Util_Logger.debug(logger, "Adding column " + col.getSourceColumn() + " aliased to " + col.getDestinationColumn());
                } else {
                    Util_Logger.warning(logger, "Additional column mapping found for column " + col.getSourceColumn() + " in report " + itsReportRecord.getReportName() +
                            ", sub-type " + itsReportRecord.getReportSubType() + " version " + itsReportRecord.getVersion(), null);
                }
            } else {
                itsRecordMappings.add(col);
            }
        }

        boolean addComputedReportColumn = true;
        for (int i = 0; i < csvColumnNames.length; i++) {
            // loop through csv column names, add to config if neccessary
            boolean foundColumnInConfig = false;
            // Here the csv name is compared against destination columns, not source columns. A csv
            // column is therefore added implicitly only when no non-computed mapping already
            // targets a column of that name.
            for (int j = 0; j < getNoColumns(); j++) {
                pdrReportRecordMapping ourCol = getColumn(j);
                if (ourCol.getIsComputed() == false && ourCol.getDestinationColumn().equalsIgnoreCase(csvColumnNames[i])) {
                    foundColumnInConfig = true;
                }
            }

            if (foundColumnInConfig == false) {
                // not found, add it to our col list
                pdrReportRecordMapping col = new pdrReportRecordMapping();
                col.setSourceColumn(csvColumnNames[i]);
                col.setDestinationColumn(csvColumnNames[i]);
                col.setCsvFileColumnNo(i);
                itsRecordMappings.add(col);
                Util_Logger.debug(logger, "Adding implicit mapping column " + col.getSourceColumn() + " aliased to " + col.getDestinationColumn());
            }

            // When the csv already carries PDR_REPORT_ID, it is loaded from the file and no
            // computed report id column is added.
            if (csvColumnNames[i].equalsIgnoreCase(PDR_REPORT_ID)) {
                addComputedReportColumn = false;
            }
        }

        // add in a column to set the pdr report id programmatically, all records require this value to be set in db
        if (addComputedReportColumn) {
            pdrReportRecordMapping col = new pdrReportRecordMapping();
            col.setDestinationColumn(PDR_REPORT_ID);
            col.setTransform(new pdrFieldTxComputedReportId());
            itsRecordMappings.add(col);
        }

		/* Query the database to check that each column which is in both the file and the config, also exists in the
		 * table we are attempting to load. If it does not, then we can not load data for that column. The final thing
		 * is that a column which does not exist in the database will be ignored. An alternative would be to fail
		 * processing of a file that is attempting to load to a non existant field, but for now we just ignore it and log
		 * a debug message. */
        Map colList = DbHandlerMetadataManager.getInstance().getMetadata(conn, dbHandler,
                itsReportRecord.getDestinationSchema(), itsReportRecord.getDestinationTable()).getColumnList();
        // An empty column list is treated as a missing table. No statements are prepared and false
        // is returned.
        if (colList.size() > 0) {
            // The loop walks backwards so that removing a column does not shift the indexes of
            // columns still to be checked.
            for (int i = getNoColumns() - 1; i >= 0; i--) {
                pdrReportRecordMapping col = getColumn(i);
                // Table metadata is keyed by upper-case column name, so destination names are
                // compared without regard to case.
                DbHandlerField field = (DbHandlerField) colList.get(col.getDestinationColumn().toUpperCase());
                if (field != null) {
                    col.setDbField(field);
                    Util_Logger.debug(logger, "Found database column for " + col.getDestinationColumn());
                } else {
                    removeColumn(i);
                    Util_Logger.debug(logger, "Ignoring superfluous column data for " + col.getDestinationColumn());
                }
            }

            if (getNoColumns() > 0) {
                retValue = true;
            }
        } else {
            Util_Logger.error(logger, "Can not insert to non-existant table: " + itsReportRecord.getDestinationSchema() + "." + itsReportRecord.getDestinationTable());
        }

        // Register column requirements with row filters and data transforms
        if (retValue) {
            if (itsRowFilter != null) {
                // If the row filter requires that we retrieve data from the database to help
                // set the "mark row to be skipped" flag then we register that requirement at this
                // stage. The need for this won't actually be determined until a row has been received
                // and this implmentation would be able to retrieve data from the database as required.
                // However we run all filters at once to prevent unneccessary calls to retrieve data for
                // each filter. If the columns are registered here then the filter can simply retrieve
                // instance variable values setup at this stage.

                String[] configColumns = null;
                // Only non-computed columns are passed to the row filters, since computed columns
                // have no csv source.
                if (getNoColumns() > 0) {
                    List names = new ArrayList();
                    for (int i = 0; i < getNoColumns(); i++) {
                        pdrReportRecordMapping mapping = getColumn(i);
                        if (mapping.getIsComputed() == false) {
                            names.add(mapping.getSourceColumn());
                        }
                    }
                    if (names.size() > 0) {
                        configColumns = (String[]) names.toArray(new String[names.size()]);
                    }
                }

                for (int i = 0; i < itsRowFilter.length; i++) {
                    itsRowFilter[i].registerColumns(conn, csvColumnNames, configColumns);
                }
            }

            for (int i = 0; i < getNoColumns(); i++) {
                pdrReportRecordMapping mapping = getColumn(i);
                mapping.getTransform().registerColumns(conn, itsRecordMappings, csvColumnNames);
            }

            // Safe insert mode makes the insert statement skip rows whose primary key already
            // exists.
            if (dbHandler.safeInsertMode()) {
                itsInsertCheckForExistance = true;
            } else {
                itsInsertCheckForExistance = false;
            }
            // setup prepared statement for insert and update if needed
            if (itsTransactionType.indexOf("INSERT") >= 0) {
                createPreparedStatementInsert(conn, dbHandler, task);
            }
            if (itsTransactionType.indexOf("UPDATE") >= 0) {
                createPreparedStatementUpdate(conn, dbHandler, task);
            }
        }
        return retValue;
    }

    /**
     * Maps csv column positions to database date formats. Mappings without a csv column, such as
     * computed ones whose position stayed -1 from setup, share the key they hold, so a later one
     * overwrites an earlier one.
     */
    protected Map<Integer, String> getDateFields() {
        Map<Integer, String> dateFields = new HashMap<Integer, String>();
        if (itsRecordMappings != null) {
            DbHandler dbHandler = DbManager.getDbHandler();
            for (pdrReportRecordMapping mapping : itsRecordMappings) {
                String strDateFormat = dbHandler.getDateFieldFormat(mapping.getDbField());
                if (Util.isBlank(strDateFormat) == false) {
                    dateFields.put(mapping.getCsvFileColumnNo(), strDateFormat);
                }
            }
        }
        return dateFields;
    }

    /**
     * Writes header rows of destination column names, database types and lengths, then one DATA
     * row per record, using only non-computed columns. The file name carries a millisecond
     * timestamp and the table name, and data is appended. The method returns only the file name,
     * which is empty if naming failed.
     */
    private String dumpBatchData(Connection conn, DbHandler dbHandler, String[][] records, int noRecords, pdrLoaderTask task) {

        FileWriter fHandle = null;
        String dataFile = "";
        try {
            SimpleDateFormat sdfDateForFile = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
            String strSdfDateForFile = sdfDateForFile.format(Calendar.getInstance().getTime());
            String strLogLocation = Util.getProperty(pdrLoader.PROPERTIES_FILE, "file_log_dir");
            File f = new File(strLogLocation, "data_error_" + strSdfDateForFile + "_" + getDestinationTable().toLowerCase() + ".csv");
            if (f.exists() == false) {
                f.createNewFile();
            }
            dataFile = f.getName();

            fHandle = new FileWriter(f.getAbsolutePath(), true);


            // output header
            fHandle.write("DESTINATION_COLUMN");
            for (int i = 0; i < getNoColumns(); i++) {
                pdrReportRecordMapping mapping = getColumn(i);
                if (mapping.getIsComputed() == false) {
                    fHandle.write(",");
                    fHandle.write(mapping.getDestinationColumn());
                }
            }
            fHandle.write("\r\n");
            fHandle.write("DATABASE_FIELD_TYPE");
            for (int i = 0; i < getNoColumns(); i++) {
                pdrReportRecordMapping mapping = getColumn(i);
                if (mapping.getIsComputed() == false) {
                    fHandle.write(",");
                    fHandle.write(mapping.getDbField().getFieldType());
                }
            }
            fHandle.write("\r\n");
            fHandle.write("DATABASE_FIELD_LENGTH");
            for (int i = 0; i < getNoColumns(); i++) {
                pdrReportRecordMapping mapping = getColumn(i);
                if (mapping.getIsComputed() == false) {
                    fHandle.write(",");
                    fHandle.write("" + mapping.getDbField().getDataLength());
                }
            }
            fHandle.write("\r\n");
            for (int j = 0; j < noRecords; j++) {
                fHandle.write("DATA");
                for (int i = 0; i < getNoColumns(); i++) {
                    pdrReportRecordMapping mapping = getColumn(i);
                    if (mapping.getIsComputed() == false) {
                        fHandle.write(",");
                        // Values go through the same transforms used for binding, so the file
                        // shows what was sent to the database. Values are written without quoting.
                        fHandle.write(getColumnData(mapping, records[j], conn, dbHandler, task));
                    }
                }
                fHandle.write("\r\n");
            }

            fHandle.flush();
            fHandle.close();

        } catch (Exception e) {
            try {
                Util_Logger.error(logger, "Error dumping data for failed batch to file: " + e.getMessage(), e);
            } catch (Exception e2) {
            }
            try {
                fHandle.flush();
            } catch (Exception e2) {
            }
            try {
                fHandle.close();
            } catch (Exception e2) {
            }
        }
        return dataFile;
    }

    /**
     * Every filter is asked about the row, in order. Once one rejects it, the later filters are
     * skipped by short-circuit evaluation.
     */
    private boolean processRow(Connection conn, DbHandler dbHandler, String[] record, pdrLoaderTask task) throws ApplicationException {
        boolean validRow = true;
        if (itsRowFilter != null) {
            for (int i = 0; i < itsRowFilter.length; i++) {
                validRow = validRow && itsRowFilter[i].getRowValid(record, conn, dbHandler, task);
            }
        }
        return validRow;
    }

    private int[] processDataInsert(Connection conn, DbHandler dbHandler, int rowCount, String[][] records, int[] errorRows, pdrLoaderTask task) throws ApplicationException {

        // create the sql and add the data for each record
        int[] ret = new int[rowCount];
		
		/*
		 * ret values represent:
		 * - number of rows inserted/updated as reported by the driver
		 * - Statement.SUCCESS_NO_INFO - A value of -2 indicates that the command was processed successfully 
		 *   and that the number of affected rows is unknown.
		 * - Statement.EXECUTE_FAILED 	- A value of -3 indicates that the command failed to execute successfully 
		 *   and occurs only if a driver continues to process commands after a command fails.
		 */

        try {
            // batchPosition is the position of the next row within the batch. ret[i] first holds that
            // position, or -1 when the row is skipped. This lets the driver results, which contain
            // only batched rows, be mapped back to record indexes.
            int batchPosition = 0;
            for (int i = 0; i < rowCount; i++) {
                ret[i] = -1;
                // A row is bound only if every row filter accepts it and the earlier step left it
                // at 0 or -2. A value of 0 means that step did not touch the row, and -2 means the
                // driver gave no row count.
                if (processRow(conn, dbHandler, records[i], task) && (errorRows[i] == 0 || errorRows[i] == Statement.SUCCESS_NO_INFO)) {
                    // Parameter indexes start at 1, as in JDBC. They must follow the same order
                    // the placeholders were written in createPreparedStatementInsert: first the
                    // non-computed columns, then the non-computed primary key columns for the
                    // existence check. itsPstmtInsMetaData is keyed by the same index.
                    int paramIndex = 1;
                    for (int j = 0; j < getNoColumns(); j++) {
                        pdrReportRecordMapping col = getColumn(j);
                        if (col.getIsComputed() == false) {
                            dbHandler.setSqlPreparedStatementFormat(itsPstmtIns, paramIndex, getColumnData(col, records[i], conn, dbHandler, task), itsPstmtInsMetaData.get(paramIndex));
                            paramIndex++;
                        }
                    }
                    // The primary key values are bound a second time only when the statement was
                    // built with the existence check. That check may have been switched off in
                    // createPreparedStatementInsert when the table has no primary key.
                    if (itsInsertCheckForExistance) {
                        for (int k = 0; k < itsPkIndex.length; k++) {
                            pdrReportRecordMapping col = getColumn(itsPkIndex[k]);
                            if (col.getIsComputed() == false) {
                                dbHandler.setSqlPreparedStatementFormat(itsPstmtIns, paramIndex, getColumnData(col, records[i], conn, dbHandler, task), itsPstmtInsMetaData.get(paramIndex));
                                paramIndex++;
                            }
                        }
                    }
                    itsPstmtIns.addBatch();
                    ret[i] = batchPosition;
                    batchPosition++;
                }
            }
            int[] rs = itsPstmtIns.executeBatch();
            itsPstmtIns.clearBatch();
            // map each row's batch position to the driver result for that row
            for (int i = 0; i < rowCount; i++) {
                if (ret[i] >= 0) {
                    ret[i] = rs[ret[i]];
                    // Only positive counts are added. SUCCESS_NO_INFO (-2) and EXECUTE_FAILED (-3)
                    // add nothing to the loaded total.
                    itsLoadedRecords += Math.max(0, ret[i]);
                } else {
                    ret[i] = 0;
                }
            }
        } catch (SQLException sqle) {
            // On a batch failure the whole set of records is written to a data file for
            // inspection. The returned array is not mapped back to driver results in this case.
            String dataFile = dumpBatchData(conn, dbHandler, records, rowCount, task);
            Util_Logger.error(logger, "Error processing data insert to " + itsReportRecord.getDestinationTable() + ", see data log " + dataFile + ", error: " + sqle.getMessage(), sqle);
        }
        return ret;
    }

    private int[] processDataUpdate(Connection conn, DbHandler dbHandler, int rowCount, String[][] records, int[] errorRows, pdrLoaderTask task) throws ApplicationException {

        // create the sql and add the data for each record
        int[] ret = new int[rowCount];
		
		/*
		 * ret values represent:
		 * - number of rows inserted/updated as reported by the driver
		 * - Statement.SUCCESS_NO_INFO - A value of -2 indicates that the command was processed successfully 
		 *   and that the number of affected rows is unknown.
		 * - Statement.EXECUTE_FAILED 	- A value of -3 indicates that the command failed to execute successfully 
		 *   and occurs only if a driver continues to process commands after a command fails.
		 */

        try {
            int batchPosition = 0;
            for (int i = 0; i < rowCount; i++) {
                ret[i] = -1;
                if (processRow(conn, dbHandler, records[i], task) && (errorRows[i] == 0 || errorRows[i] == Statement.SUCCESS_NO_INFO)) {
                    // The binding order must match createPreparedStatementUpdate: set-clause
                    // columns, then primary key columns, then the columns of each row filter's
                    // extra criteria, in filter order.
                    int paramIndex = 1;
                    for (int j = 0; j < getNoColumns(); j++) {
                        pdrReportRecordMapping col = getColumn(j);
                        if (col.getIsComputed() == false) {
                            dbHandler.setSqlPreparedStatementFormat(itsPstmtUpd, paramIndex, getColumnData(col, records[i], conn, dbHandler, task), itsPstmtUpdMetaData.get(paramIndex));
                            paramIndex++;
                        }
                    }
                    for (int k = 0; k < itsPkIndex.length; k++) {
                        pdrReportRecordMapping col = getColumn(itsPkIndex[k]);
                        if (col.getIsComputed() == false) {
                            dbHandler.setSqlPreparedStatementFormat(itsPstmtUpd, paramIndex, getColumnData(col, records[i], conn, dbHandler, task), itsPstmtUpdMetaData.get(paramIndex));
                            paramIndex++;
                        }
                    }
                    // The filter criteria parameters are bound only for filters whose criteria are
                    // not blank. This mirrors the check used when the update statement was built,
                    // which keeps the parameter count aligned.
                    if (itsRowFilter != null) {
                        for (int j = 0; j < itsRowFilter.length; j++) {
                            if (Util.isBlank(itsRowFilter[j].getRowSqlCriteria()) == false) {
                                int[] criteriaSet = itsRowFilter[j].getRowSqlCriteriaColumns();
                                if (criteriaSet != null) {
                                    for (int k = 0; k < criteriaSet.length; k++) {
                                        pdrReportRecordMapping col = getColumn(criteriaSet[k]);
                                        dbHandler.setSqlPreparedStatementFormat(itsPstmtUpd, paramIndex, getColumnData(col, records[i], conn, dbHandler, task), itsPstmtUpdMetaData.get(paramIndex));
                                        paramIndex++;
                                    }
                                }
                            }
                        }
                    }
                    itsPstmtUpd.addBatch();
                    ret[i] = batchPosition;
                    batchPosition++;
                }
            }
            int[] rs = itsPstmtUpd.executeBatch();
            itsPstmtUpd.clearBatch();
            // map each row's batch position to the driver result for that row
            for (int i = 0; i < rowCount; i++) {
                if (ret[i] >= 0) {
                    ret[i] = rs[ret[i]];
                    itsLoadedRecords += Math.max(0, ret[i]);
                } else {
                    ret[i] = 0;
                }
            }
        } catch (SQLException sqle) {
            String dataFile = dumpBatchData(conn, dbHandler, records, rowCount, task);
            Util_Logger.error(logger, "Error processing data update to " + itsReportRecord.getDestinationTable() + ", see data log " + dataFile + ", error: " + sqle.getMessage(), sqle);
        }
        return ret;
    }

    /**
     * Runs the row filters only for their side effects. No database rows are written.
     */
    private void processDataParse(Connection conn, DbHandler dbHandler, int rowCount, String[][] records, pdrLoaderTask task) throws ApplicationException {

        try {
            for (int i = 0; i < rowCount; i++) {
                if (processRow(conn, dbHandler, records[i], task)) {
                }
            }
        } catch (Exception sqle) {
            Util_Logger.error(logger, "Error processing data update to " + itsReportRecord.getDestinationTable() + ": " + sqle.getMessage(), sqle);
        }
    }

    /**
     * Deletes every row in the destination table, with no criteria.
     */
    private void processDataDelete(Connection conn, DbHandler dbHandler) throws ApplicationException {
        Statement st = null;
        String destTableLocation = dbHandler.getTableReference(itsReportRecord.getDestinationSchema(), itsReportRecord.getDestinationTable());
        try {
            String sql = "delete from " + destTableLocation;
            st = conn.createStatement();
            int deletedRows = st.executeUpdate(sql);
            st.close();
            Util_Logger.info(logger, "Deleted " + deletedRows + " rows from " + destTableLocation);
        } catch (Exception e) {
            Util_Logger.error(logger, "Error deleting data from " + destTableLocation + ": " + e.getMessage(), e);
        } finally {
            try {
                st.close();
            } catch (Exception e22) {
            }
        }
    }

    /**
     * Runs each step named in the hyphen-separated transaction type, in the order written, such as
     * "INSERT-UPDATE" or "UPDATE-INSERT". Each step is handed the result array of the other step
     * as its errorRows. So in "INSERT-UPDATE" the insert sees all zeros and tries every row. The
     * update then skips any row the insert reported as 1 or more, and handles rows that reported 0
     * (not inserted) or -2 (unknown count). Reordering the steps changes which rows each one
     * handles.
     */
    public void processData(Connection conn, DbHandler dbHandler, int recordCount, String[][] records, pdrLoaderTask task) throws ApplicationException {
        int[] inserted = new int[recordCount];
        int[] updated = new int[recordCount];

        if (Util.isBlank(itsTransactionType) == false) {
            String[] transSet = itsTransactionType.split("-");
            for (int i = 0; i < transSet.length; i++) {
                if (Util.isBlank(transSet[i]) == false) {
                    switch (transSet[i]) {
                        case "INSERT":
                            // The insert is given the update results. These are still all zeros
                            // unless an UPDATE step appeared earlier in the transaction type.
                            inserted = processDataInsert(conn, dbHandler, recordCount, records, updated, task);
                            break;
                        case "UPDATE":
                            // The update is given the insert results, so rows already inserted in
                            // this call are not updated again.
                            updated = processDataUpdate(conn, dbHandler, recordCount, records, inserted, task);
                            break;
                        case "DELETE":
                            processDataDelete(conn, dbHandler);
                            break;
                        case "PARSE":
                            processDataParse(conn, dbHandler, recordCount, records, task);
                            break;
                        default:
                            Util_Logger.error(logger, "Error processing data update to " + itsReportRecord.getDestinationTable() +
                                    ", unknown transaction type " + transSet[i] + " detected");
                            break;
                    }
                }
            }
        }
    }

    public String getDestinationTable() {
        return itsReportRecord.getDestinationTable();
    }

    public String getDestinationSchema() {
        return itsReportRecord.getDestinationSchema();
    }


    private int getNoColumns() {
        return itsRecordMappings.size();
    }

    private pdrReportRecordMapping getColumn(int pos) {
        return itsRecordMappings.get(pos);
    }

    private void removeColumn(int pos) {
        itsRecordMappings.remove(pos);
    }

    /**
     * Comparison ignores case. If more than one mapping matches, the last one is returned, and -1
     * when none match.
     */
    private int getDestColumnIndex(String columnName) {
        int foundIndex = -1;
        for (int i = 0; i < getNoColumns(); i++) {
            pdrReportRecordMapping col = getColumn(i);
            if (col.getDestinationColumn() != null && col.getDestinationColumn().equalsIgnoreCase(columnName)) {
                foundIndex = i;
            }
        }
        return foundIndex;
    }

    public void setTransactionType(String transactionType) {
        itsTransactionType = transactionType;
    }

    private void createPreparedStatementInsert(Connection conn, DbHandler dbHandler, pdrLoaderTask task) throws Exception {
        itsPstmtInsMetaData = new HashMap<Integer, Integer>();
        int paramCount = 1;
        List pkColumns = null;
        if (itsInsertCheckForExistance) {
            pkColumns = DbHandlerMetadataManager.getInstance().getMetadata(conn, dbHandler,
                    itsReportRecord.getDestinationSchema(), itsReportRecord.getDestinationTable()).getPkList();
            // With no primary key to match on, the insert falls back to a plain values insert.
            if (pkColumns.size() == 0) {
                // if there are no pk columns then we setup for insert without exists check
                itsInsertCheckForExistance = false;
            }
        }

        StringBuffer sql = new StringBuffer("");
        sql.append("insert into ");
        if (Util.isBlank(itsReportRecord.getDestinationSchema()) == false) {
            sql.append(itsReportRecord.getDestinationSchema() + ".");
        }
        sql.append(itsReportRecord.getDestinationTable());
        // add the columns
        sql.append(" (");
        String sep = "";
        for (int i = 0; i < getNoColumns(); i++) {
            pdrReportRecordMapping col = getColumn(i);
            sql.append(sep);
            sql.append(col.getDestinationColumn());
            sep = ",";
        }


        // With the existence check, the insert takes its values from a select instead of a values
        // list, so the select can return no row when the key already exists.
        if (itsInsertCheckForExistance) {
            sql.append(") select ");
        } else {
            sql.append(") values (");
        }

        sep = "";
        for (int i = 0; i < getNoColumns(); i++) {
            pdrReportRecordMapping col = getColumn(i);
            DbHandlerField field = col.getDbField();
            sql.append(sep);
            // get column specific handler to handle this piece of data, getting the sql piece if no data is to be inserted
            pdrFieldTxInt h = col.getTransform();
            if (h != null) {
                if (col.getIsComputed() == false) {
                    DbPreparedStatementParam param = h.getSqlPreparedStatementInsertFormat(dbHandler, field);
                    sql.append(param.getSQL());
                    itsPstmtInsMetaData.put(paramCount, param.getParamType());
                    paramCount++;
                } else {
                    // A computed column places its transform output straight into the SQL text. It
                    // uses no parameter, so it takes no bind index.
                    sql.append(h.getTransform(col.getCsvFileColumnNo(), null, col.getDestinationColumn(), conn, dbHandler, task));
                }
            } else {
                Util_Logger.error(logger, "Detected invalid transform handler " + col.getTransform(), null);
            }
            sep = ",";
        }
        if (itsInsertCheckForExistance) {
            sql.append(" ");
            // The exists form produces "insert into T (...) select <values> <no-table clause>
            // where not exists (select 1 from T where pk = ?)".
            if (dbHandler.getPreferExistsStatement()) {
                sql.append(dbHandler.getNoTable());
                sql.append(" where not exists (");
                sql.append("select 1 ");
            }
            sql.append(" from ");
            if (Util.isBlank(itsReportRecord.getDestinationSchema()) == false) {
                sql.append(itsReportRecord.getDestinationSchema() + ".");
            }
            sql.append(itsReportRecord.getDestinationTable());

            // match on the primary key columns
            sql.append(" where ");
            sep = "";

            // itsPkIndex holds positions in itsRecordMappings. The insert and update processing
            // rely on it to bind primary key values in the same order used here.
            itsPkIndex = new int[pkColumns.size()];
            for (int i = 0; i < pkColumns.size(); i++) {
                String pkColumn = (String) pkColumns.get(i);
                // getDestColumnIndex returns -1 when the primary key column has no mapping.
                itsPkIndex[i] = getDestColumnIndex(pkColumn);
                if (itsPkIndex[i] < 0) {
                    Util_Logger.error(logger, "Unable to find index for primary key column " + pkColumn + " in " + itsReportRecord.getDestinationTable(), null);
                }
                pdrReportRecordMapping col = getColumn(itsPkIndex[i]);
                DbHandlerField field = col.getDbField();
                sql.append(sep);
                sql.append(col.getDestinationColumn());
                sql.append(" = ");
                if (col.getIsComputed() == false) {
                    DbPreparedStatementParam param = dbHandler.getSqlPreparedStatementFormat(field);
                    sql.append(param.getSQL());
                    itsPstmtInsMetaData.put(paramCount, param.getParamType());
                    paramCount++;
                } else {
                    pdrFieldTxInt h = col.getTransform();
                    if (h != null) {
                        sql.append(h.getTransform(col.getCsvFileColumnNo(), null, col.getDestinationColumn(), conn, dbHandler, task));
                    } else {
                        Util_Logger.error(logger, "Detected invalid transform handler " + col.getTransform(), null);
                    }
                }
                sep = " and ";
            }
            if (dbHandler.getPreferExistsStatement()) {
                sql.append(")");
            } else {
                // The other form produces "insert into T (...) select <values> from T where pk = ?
                // having count(1) = 0". With no matching rows the aggregate still returns one row,
                // so the insert happens. With a match, count is 1 and no row is returned.
                sql.append(" having count(1) = 0");
            }
        } else {
            sql.append(")");
        }

        Util_Logger.debug(logger, "Prepared Statement insert: " + sql.toString());
        itsPstmtIns = conn.prepareStatement(sql.toString());
    }

    private void createPreparedStatementUpdate(Connection conn, DbHandler dbHandler, pdrLoaderTask task) throws Exception {
        itsPstmtUpdMetaData = new HashMap<Integer, Integer>();
        int paramCount = 1;
        StringBuffer sql = new StringBuffer("");
        sql.append("update ");
        if (Util.isBlank(itsReportRecord.getDestinationSchema()) == false) {
            sql.append(itsReportRecord.getDestinationSchema() + ".");
        }
        sql.append(itsReportRecord.getDestinationTable());
        sql.append(" set ");
        String sep = "";
        for (int i = 0; i < getNoColumns(); i++) {
            // get column specific data type handler
            pdrReportRecordMapping col = getColumn(i);
            DbHandlerField field = col.getDbField();
            sql.append(sep);
            sql.append(col.getDestinationColumn());
            sql.append(" = ");
            pdrFieldTxInt h = col.getTransform();
            if (h != null) {
                if (col.getIsComputed() == false) {
                    DbPreparedStatementParam param = h.getSqlPreparedStatementUpdateFormat(dbHandler, field);
                    sql.append(param.getSQL());
                    itsPstmtUpdMetaData.put(paramCount, param.getParamType());
                    paramCount++;
                } else {
                    sql.append(h.getTransform(col.getCsvFileColumnNo(), null, col.getDestinationColumn(), conn, dbHandler, task));
                }
            } else {
                Util_Logger.error(logger, "Detected invalid transform handler " + col.getTransform(), null);
            }
            sep = ",";
        }
        sql.append(" where ");

        List pkColumns = DbHandlerMetadataManager.getInstance().getMetadata(conn, dbHandler,
                itsReportRecord.getDestinationSchema(), itsReportRecord.getDestinationTable()).getPkList();
        if (pkColumns.size() > 0) {
            sep = "";
            itsPkIndex = new int[pkColumns.size()];
            for (int i = 0; i < pkColumns.size(); i++) {
                String pkColumn = (String) pkColumns.get(i);
                itsPkIndex[i] = getDestColumnIndex(pkColumn);
                if (itsPkIndex[i] < 0) {
                    Util_Logger.error(logger, "Unable to find index for primary key column " + pkColumn + " in " + itsReportRecord.getDestinationTable(), null);
                }
                pdrReportRecordMapping col = getColumn(itsPkIndex[i]);
                DbHandlerField field = col.getDbField();
                sql.append(sep);
                sql.append(col.getDestinationColumn());
                sql.append(" = ");
                if (col.getIsComputed() == false) {
                    DbPreparedStatementParam param = dbHandler.getSqlPreparedStatementFormat(field);
                    sql.append(param.getSQL());
                    itsPstmtUpdMetaData.put(paramCount, param.getParamType());
                    paramCount++;
                } else {
                    pdrFieldTxInt h = col.getTransform();
                    if (h != null) {
                        sql.append(h.getTransform(col.getCsvFileColumnNo(), null, col.getDestinationColumn(), conn, dbHandler, task));
                    } else {
                        Util_Logger.error(logger, "Detected invalid transform handler " + col.getTransform(), null);
                    }
                }
                sep = " and ";
            }
        } else {
            Util_Logger.error(logger, "Can not update a table with no primary key: " + itsReportRecord.getDestinationSchema() + "." + itsReportRecord.getDestinationTable(), null);
        }

        // need to get any additional where clause from the filter now
        if (itsRowFilter != null) {
            for (int i = 0; i < itsRowFilter.length; i++) {
                String filterCriteria = itsRowFilter[i].getRowSqlCriteria();
                if (Util.isBlank(filterCriteria) == false) {
                    // replace each '?' in the filter criteria with the prepared statement format of its column
                    int[] filterColumns = itsRowFilter[i].getRowSqlCriteriaColumns();
                    if (filterColumns != null) {
                        for (int j = 0; j < filterColumns.length; j++) {
                            pdrReportRecordMapping col = getColumn(filterColumns[j]);
                            DbPreparedStatementParam param = dbHandler.getSqlPreparedStatementFormat(col.getDbField());
                            filterCriteria = Util.replaceFirst(filterCriteria, "?", param.getSQL());
                            itsPstmtUpdMetaData.put(paramCount, param.getParamType());
                            paramCount++;
                        }
                    }
                    // The filter criteria are joined with "and", so they narrow the primary key
                    // match.
                    sql.append(" and ").append(filterCriteria);
                }
            }
        }

        Util_Logger.debug(logger, "Prepared Statement update: " + sql.toString());
        itsPstmtUpd = conn.prepareStatement(sql.toString());
    }

    /**
     * Returns the transformed value for the row. The result is null when the column has no
     * transform.
     */
    private String getColumnData(pdrReportRecordMapping col, String[] record, Connection conn, DbHandler dbHandler, pdrLoaderTask task) throws ApplicationException {
        String colVal = null;
        pdrFieldTxInt h = col.getTransform();
        if (h != null) {
            colVal = h.getTransform(col.getCsvFileColumnNo(), record, col.getDestinationColumn(), conn, dbHandler, task);
        } else {
            Util_Logger.error(logger, "Detected invalid transform handler " + col.getTransform(), null);
        }
        return colVal;
    }


    /**
     * Closes and clears both prepared statements. setupForProcessing must run again before more
     * data is processed.
     */
    public void initBatch() {
        if (itsPstmtIns != null) {
            try {
                itsPstmtIns.close();
            } catch (Exception e) {
                Util_Logger.warning(logger, "Error closing insert prepared statement : " + e.getMessage(), e);
            }
            itsPstmtIns = null;
        }
        if (itsPstmtUpd != null) {
            try {
                itsPstmtUpd.close();
            } catch (Exception e) {
                Util_Logger.warning(logger, "Error closing update prepared statement : " + e.getMessage(), e);
            }
            itsPstmtUpd = null;
        }
    }

    /**
     * Must run before the audit summary is written, because the row filters may complete updates
     * that the audit depends on.
     */
    public void finaliseReportAudit(Connection conn) throws ApplicationException {
        itsReportProcessEndTime = new Date();
        // we need to run the row filters finalisation process here, some important updates may need to be done
        /// before the audit records can be written
        if (itsRowFilter != null) {
            for (int i = 0; i < itsRowFilter.length; i++) {
                itsRowFilter[i].completedDataBlock(conn);
            }
        }
    }

    public void updateReportAuditSummaryTable(Connection conn, DbHandler dbHandler, long pdrReportId, String msgTypePrefix) throws ApplicationException {
        pdrReportAuditSummary summary = new pdrReportAuditSummary();
        summary.report_type = msgTypePrefix;
        summary.report_name = itsReportRecord.getReportName();
        // A blank sub-type is stored as the text "NULL", so the equality match in the where clause
        // still finds the row.
        summary.report_sub_type = Util.isBlank(itsReportRecord.getReportSubType(), "NULL");
        summary.version = itsReportRecord.getVersion();
        summary.destination_table = itsReportRecord.getDestinationTable();
        summary.last_process_start = new Date(itsReportProcessStartTime.getTime());
        summary.last_process_end = new Date();
        summary.last_process_records = itsLoadedRecords;
        summary.pdr_report_id = pdrReportId;

        // we now have the summary id() correctly set, so store up the update / create into our config object
        Map auditSummary = pdrConfigManager.getInstance().getConfig().getReportAuditSummary();
        auditSummary.put(summary.getId(), summary);

        // now update with a sql statement
        PreparedStatement st = null;
        try {
            String mgtSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();
            String sql = "update " + dbHandler.getTableReference(mgtSchema, "PDR_REPORT_AUDIT_SUMMARY") +
                    " set " +
                    " LAST_PROCESS_START = " + dbHandler.getSqlDate(summary.last_process_start) +
                    ",LAST_PROCESS_END = " + dbHandler.getSqlDate(summary.last_process_end) +
                    ",LAST_PROCESS_RECORDS = " + summary.last_process_records +
                    ",PDR_REPORT_ID = " + summary.pdr_report_id +
                    " where REPORT_TYPE = ? and REPORT_NAME = ?" +
                    " and REPORT_SUB_TYPE = ? and VERSION = " + summary.version + " and DESTINATION_TABLE = ?";
            st = conn.prepareStatement(sql);
            st.setString(1, summary.report_type);
            st.setString(2, summary.report_name);
            st.setString(3, summary.report_sub_type);
            st.setString(4, summary.destination_table);
            int rowsAffected = st.executeUpdate();
            // When no summary row exists, the insert adds one only if no matching row exists,
            // filling eight parameters: four for the values and four for the not-exists check. A
            // failure of this insert is ignored.
            if (rowsAffected == 0) {
                st.close();
                st = null;
                sql = "insert into " + dbHandler.getTableReference(mgtSchema, "PDR_REPORT_AUDIT_SUMMARY") +
                        "(REPORT_TYPE,REPORT_NAME,REPORT_SUB_TYPE,VERSION,DESTINATION_TABLE,LAST_PROCESS_START,LAST_PROCESS_END,LAST_PROCESS_RECORDS,PDR_REPORT_ID) " +
                        "select ?,?,?," + summary.version +
                        ",?," +
                        dbHandler.getSqlDate(summary.last_process_start) + "," + dbHandler.getSqlDate(summary.last_process_end) +
                        "," + summary.last_process_records + "," + summary.pdr_report_id +
                        " " + dbHandler.getNoTable() +
                        " where not exists (select 1 from " + dbHandler.getTableReference(mgtSchema, "PDR_REPORT_AUDIT_SUMMARY") +
                        " where REPORT_TYPE = ? and REPORT_NAME = ?" +
                        " and REPORT_SUB_TYPE = ?" +
                        " and VERSION = " + summary.version + " and DESTINATION_TABLE = ?)";
                try {
                    st = conn.prepareStatement(sql);
                    st.setString(1, summary.report_type);
                    st.setString(2, summary.report_name);
                    st.setString(3, summary.report_sub_type);
                    st.setString(4, summary.destination_table);
                    st.setString(5, summary.report_type);
                    st.setString(6, summary.report_name);
                    st.setString(7, summary.report_sub_type);
                    st.setString(8, summary.destination_table);
                    st.executeUpdate();
                } catch (SQLException sqle) {
                }
            }
            if (st != null) {
                st.close();
            }
        } catch (SQLException sqle) {
            if (st != null) {
                try {
                    st.close();
                } catch (Exception e) {
                }
            }
            Util_Logger.error(logger, "Error updating audit summary table: " + sqle.getMessage(), sqle);
        }
    }

    /**
     * Get the number of database rows affected by the insert and update batches executed so far.
     *
     * @return The number of rows reported by the driver as inserted or updated.
     */
    public int getLoadedDatabaseRows() {
        return itsLoadedRecords;
    }

}
