package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderFileFlatCSV extends pdrLoaderFileBaseDataCSV implements pdrLoaderFileInt {
    private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileFlatCSV.class);
    /**
     * Maps a column index to the pattern its dates are written in before loading. It is null when
     * no conversion applies.
     */
    private Map<Integer, String> DateFields;
    protected DbHandler dbH;

    public String getFileType() {
        return "flatcsv";
    }

    public boolean loadsData() {
        return true;
    }

    public boolean checkForPauseStatus() {
        return true;
    }

    /**
     * For example, "rpt~queue~type~3~x.flatcsv" gives task report type and file id RPT, and passes
     * queue QUEUE, type TYPE and version 3 to setReportParameters. dbH is fetched even when the
     * name is rejected.
     */
    public void deriveTaskParametersFromFile(pdrLoaderTask aTask) throws ApplicationException {
        String fName = aTask.getName().toUpperCase();
        if (fName.indexOf(".") >= 0) {
            fName = fName.substring(0, fName.lastIndexOf("."));
        }
        String[] splitFName = fName.split("~");
        if (splitFName.length >= 4) {
            aTask.setReportType(splitFName[0]);
            String reportQueue = splitFName[1];
            String reportType = splitFName[2];
            int reportVersion = Integer.parseInt(splitFName[3]);
            aTask.setFileId(splitFName[0]);
            setReportParameters(reportQueue, reportType, reportVersion);
        } else {
            Util_Logger.error(logger, "Invalid flat CSV report name, "
                    + "expecting filemask ${ReportType}~${ReportName}~${ReportSubType}~${ReportVersion}~{ any other data }.flatcsv");
        }
        dbH = DbManager.getDbHandler();
    }

    protected void processLineInfo(Connection con, String aLine) throws Exception {
        processBlockInfo(con, Util.getColumns(aLine, ','));
        // Reset on each header. Conversion is set up only when the configured pattern is non-blank
        // and differs, ignoring case, from the database handler's pattern.
        DateFields = null;
        if (!Util.isBlank(Config.JavaDateFormat) && !Config.JavaDateFormat.equalsIgnoreCase(dbH.getJavaDateFormat())) {
            DateFields = getDateFields();
        }
    }

    protected void processLineData(Connection con, String aLine) throws Exception {
        String[] columns = Util.getColumns(aLine, ',');
        // Convert dates to database format.
        if (DateFields != null) {
            for (int n : DateFields.keySet()) {
                // Blank date cells are left as they are. Other cells are parsed with the
                // configured pattern and rewritten in place in the column's pattern.
                if (!Util.isBlank(columns[n])) {
                    String dFormat = DateFields.get(n);
                    columns[n] = Util.dateToStr(Util.strToDate(columns[n], Config.JavaDateFormat), dFormat);
                }
            }
        }
        processBlockData(con, columns);
    }

    protected void processLine(Connection con, String aLine, pdrLoaderTask aTask) throws ApplicationException {
        try {
            if (aLine != null) {
                if (itsLineNo == 1) {
                    processLineInfo(con, aLine);
                } else if (!Util.isBlank(aLine) && itsLineNo > aTask.getStartLineNumber()) {
                    processLineData(con, aLine);
                }
            }
        } catch (Exception e) {
            Util_Logger.error(logger, "Error processing file on line " + itsLineNo + ": " + aLine, e);
        }
    }
}
