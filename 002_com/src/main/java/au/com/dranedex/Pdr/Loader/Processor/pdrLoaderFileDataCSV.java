package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecord;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Database.DbHandlerMetadata;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderFileDataCSV extends pdrLoaderFileBaseDataCSV implements pdrLoaderFileInt {
    private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileDataCSV.class);
    private String itsReportType;
    private String itsReportName;
    private String itsReportSubType;
    private int itsVersion;
    private String itsDefaultDestinationSchema;

    public String getFileType() {
        return "datacsv";
    }

    public boolean loadsData() {
        return true;
    }

    public boolean checkForPauseStatus() {
        return true;
    }

    /**
     * Neither reads the file nor calls the base version. For example,
     * "sales~daily~summary~2~x.datacsv" is upper-cased, cut at its last dot and split on "~" into
     * type SALES, name DAILY, subtype SUMMARY and version 2. A non-numeric fourth part throws from
     * parseInt, while fewer than four parts only logs and leaves the fields unset.
     */
    public void deriveTaskParametersFromFile(pdrLoaderTask aTask) throws ApplicationException {
        String fName = aTask.getName().toUpperCase();
        if (fName.indexOf(".") >= 0) {
            fName = fName.substring(0, fName.lastIndexOf("."));
        }
        String[] splitFName = fName.split("~");
        if (splitFName.length >= 4) {
            itsReportType = splitFName[0];
            itsReportName = splitFName[1];
            itsReportSubType = splitFName[2];
            itsVersion = Integer.parseInt(splitFName[3]);
            aTask.setReportType(itsReportType);
            aTask.setFileId(itsReportType);
            setReportParameters(itsReportName, itsReportSubType, itsVersion);
        } else {
            Util_Logger.error(logger, "Invalid data CSV report name, "
                    + "expecting filemask ${ReportType}~${ReportName}~${ReportSubType}~${ReportVersion}~{ any other data }.datacsv");
        }
    }

    /**
     * Ignores the line's text and builds the column list from configuration. Among the active
     * report records, the destination table with the most columns wins, and its field names are
     * ordered by column number. Ties keep the earlier record, since only a strictly larger table
     * replaces the list.
     */
    protected void processLineInfo(Connection con, String aLine) throws Exception {
        DbHandler dbH = DbManager.getDbHandler();

        // Get report info from report config
        Map recs = pdrConfigManager.getInstance().getReportRecord(itsReportType, itsReportName, itsReportSubType, itsVersion, itsDefaultDestinationSchema);
        List<String> columns = new ArrayList<String>();
        if (recs != null) {
            for (pdrReportRecord rec : (Collection<pdrReportRecord>) recs.values()) {
                if (rec.getIsActive()) {
                    DbHandlerMetadata metadata = DbHandlerMetadataManager.getInstance().getMetadata(con, dbH, rec.getDestinationSchema(), rec.getDestinationTable());
                    Map fields = metadata.getColumnList();
                    if (metadata.getColumnList().size() > columns.size()) {
                        columns.clear();
                        List<DbHandlerField> fList = new ArrayList<DbHandlerField>();
                        fList.addAll((Collection<DbHandlerField>) fields.values());
                        fList.sort(Comparator.comparing(DbHandlerField::getColumnNumber));
                        for (DbHandlerField f : fList) {
                            columns.add(f.getFieldName());
                        }
                    }
                }
            }
        }

        // With no active record, or no metadata columns, processBlockInfo is never called.
        if (columns.size() > 0) {
            processBlockInfo(con, columns.toArray(new String[columns.size()]));
        }
    }

    protected void processLineData(Connection con, String aLine) throws Exception {
        String[] columns = Util.getColumns(aLine, ',');
        processBlockData(con, columns);
    }

    protected void processLine(Connection con, String aLine, pdrLoaderTask aTask) throws ApplicationException {
        try {
            if (aLine != null && !Util.isBlank(aLine)) {
                if (itsLineNo == 1) {
                    processLineInfo(con, aLine);
                }
                if (itsLineNo > aTask.getStartLineNumber()) {
                    processLineData(con, aLine);
                }
            }
        } catch (Exception e) {
            Util_Logger.error(logger, "Error processing file on line " + itsLineNo + ": " + aLine, e);
        }
    }
}
