/*
 * Handles "gascsv" files. It reuses the flat CSV header and row loading, but reads the report
 * identity, confidentiality and generate time from an underscore-separated file name, and forces a
 * fixed date pattern for converting date cells.
 */
package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderFileGasCSV extends pdrLoaderFileFlatCSV {
    private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileGasCSV.class);

    public String getFileType() {
        return "gascsv";
    }

    /**
     * After the base configuration, replaces the date pattern with "dd MMM yyyy HH:mm:ss", so date
     * cells are parsed in that form whatever the configured value was.
     */
    public void configure(pdrLoaderFileDataLoadConfig aConfig) {
        super.configure(aConfig);
        Config.JavaDateFormat = "dd MMM yyyy HH:mm:ss";
    }

    /**
     * Trace for "Gas_Daily_INT651_V4_Flow_Report_1" followed by "~", a yyyyMMddHHmmss timestamp
     * and ".gascsv": the parts before the first one starting with "int" give report type
     * GAS_DAILY, INT651 becomes the file id and queue, V4 gives version 4, and the last part, 1,
     * maps to confidentiality PUBLIC. Without a "~", the last part is the timestamp and the part
     * before it is the confidentiality. Any parse failure, such as no part starting with "int", is
     * logged, not raised.
     */
    public void deriveTaskParametersFromFile(pdrLoaderTask aTask) throws ApplicationException {
        String fName = aTask.getName();
        if (fName.indexOf(".") >= 0) {
            fName = fName.substring(0, fName.lastIndexOf("."));
        }
        try {
            String[] split = fName.split("~");
            String[] splitFName = split[0].split("_");
            int ixTo = 0;

            // Report type
            StringBuilder reportType = new StringBuilder();
            String sep = "";
            while (!splitFName[ixTo].toLowerCase().startsWith("int")) {
                reportType.append(sep);
                reportType.append(splitFName[ixTo]);
                sep = "_";
                ixTo++;
            }
            // When no part comes before the int part, the empty type is passed to isBlank with the
            // fallback "GAS".
            aTask.setReportType(Util.isBlank(reportType.toString(), "GAS").toUpperCase());

            // Report queue
            aTask.setFileId(splitFName[ixTo].toUpperCase());
            String reportQueue = splitFName[ixTo].toUpperCase();

            // Report version
            ixTo++;
            // Drops the version part's leading letter, so "V4" gives 4.
            int reportVersion = Integer.parseInt(splitFName[ixTo].substring(1));

            // File subtype name
            ixTo++;
            StringBuilder reportType2 = new StringBuilder();
            sep = "";
            for (int i = ixTo; i < splitFName.length - 1; i++) {
                reportType2.append(sep);
                reportType2.append(splitFName[i]);
                sep = "_";
            }
            String reportType2Str = "NULL";

            String confid = splitFName[splitFName.length - 1];
            if (split.length != 2) {
                confid = splitFName[splitFName.length - 2];
            }
            if (confid.equals("1")) {
                aTask.setConfidentiality("PUBLIC");
            } else {
                aTask.setConfidentiality(confid);
            }
            setReportParameters(reportQueue, reportType2Str, reportVersion);

            // Get the file generate time
            String tstamp = splitFName[splitFName.length - 1];
            if (split.length == 2) {
                tstamp = split[1];
            }
            // Anything after a remaining dot in the timestamp is dropped before it is parsed as
            // yyyyMMddHHmmss.
            if (tstamp.indexOf(".") >= 0) {
                tstamp = tstamp.substring(0, tstamp.lastIndexOf("."));
            }
            setFileGenerateTime(Util.strToDate(tstamp, "yyyyMMddHHmmss"));
        } catch (Exception e) {
            Util_Logger.error(logger, "Unable to parse filename " + aTask.getName() + ". Expected filemask ${IntName}_V${Version}_${ReportName}_{ParticipantId}~${Timestamp}.gascsv", e);
        }
        // Placed outside the try, so the database handler is set even when the name cannot be
        // parsed.
        dbH = DbManager.getDbHandler();
    }
}
