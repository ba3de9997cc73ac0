package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class pdrLoaderFileBaseDataCSV extends pdrLoaderFileBaseData {
    private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileBaseDataCSV.class);
    /**
     * Number of the line being processed, counted from 1. processFileContents resets it, and
     * processLine overrides read it to find the header and the start line.
     */
    protected int itsLineNo;

    /**
     * Reads only the first line and fills task fields by column position, each only when the line
     * has enough columns. Any failure, such as a non-numeric queue id, is logged without being
     * raised, so fields set before the failure stay in place.
     */
    public void deriveTaskParametersFromFile(pdrLoaderTask aTask) throws ApplicationException {
        super.deriveTaskParametersFromFile(aTask);
        File f = new File(aTask.getFilename());
        if (f.exists()) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(f));
                String line = in.readLine();
                if (line != null) {
                    String[] columns = Util.getColumns(line, ',');
                    if (columns != null) {
                        if (columns.length > 2) {
                            aTask.setFileId(columns[2]);
                            // The report type is the file id with "_LEGACY" removed, so
                            // "ABC_LEGACY" becomes "ABC".
                            aTask.setReportType(Util.replaceAll(columns[2], "_LEGACY", ""));
                        }
                        if (columns.length > 4) {
                            aTask.setConfidentiality(columns[4]);
                        }
                        if (columns.length > 7) {
                            aTask.setEventQueueId(Long.parseLong(columns[7]));
                            aTask.setLockEntity(aTask.getReportType() + "_" + aTask.getEventQueueId() + "_" + aTask.getConfidentiality());
                        }
                        if (columns.length > 9 && !Util.isBlank(columns[9])) {
                            aTask.setEventGroupId(Long.parseLong(columns[9]));
                            // A non-blank group id in column 9 replaces the queue-based lock
                            // entity. For example, type ABC, group 12 and confidentiality PUBLIC
                            // give "ABC_12_PUBLIC".
                            aTask.setLockEntity(aTask.getReportType() + "_" + aTask.getEventGroupId() + "_" + aTask.getConfidentiality());
                        }
                        // This runs after both lock entities are built, so an explicit type in
                        // column 8 changes the task's report type but not its lock entity.
                        if (columns.length > 8 && !Util.isBlank(columns[8])) {
                            aTask.setReportType(columns[8]);
                        }
                    }
                }
                in.close();
            } catch (Exception e) {
                try {
                    in.close();
                } catch (Exception e1) {
                }
                Util_Logger.errorNoRaise(logger, "Error reading file type from file " + aTask.getFilename() + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Drops the four leading record columns, so a 10-column row yields its last 6. The row needs
     * at least 4 columns, or the new array's size goes negative.
     */
    protected String[] stripHeader(String[] someColumns) {
        // Strip first 4 columns
        String[] newColumns = new String[someColumns.length - 4];
        System.arraycopy(someColumns, 4, newColumns, 0, newColumns.length);
        return newColumns;
    }

    /**
     * Parses the header line. Column 1 names the data source, which is checked through
     * setReportSource, and columns 5 and 6 are joined with a space into the file generate time.
     * Failures are logged here and not passed on to processLine.
     */
    private void processLineFirst(String aValues) throws Exception {
        try {
            String[] columns = Util.getColumns(aValues, ',');
            String reportSource = columns[1];
            // Check source is accepted
            if (!setReportSource(reportSource)) {
                Util_Logger.error(logger, "Unaccepted data source " + reportSource);
            }
            setFileGenerateTime(columns[5] + " " + columns[6]);
        } catch (Exception e) {
            Util_Logger.error(logger, "Error processing first line " + aValues + ": " + e.getMessage(), e);
        }
    }

    protected abstract void processLineInfo(Connection con, String aLine) throws Exception;

    protected abstract void processLineData(Connection con, String aLine) throws Exception;

    protected void processLine(Connection con, String aLine, pdrLoaderTask aTask) throws ApplicationException {
        try {
            if (aLine != null) {
                if (itsLineNo == 1) {
                    processLineFirst(aLine);
                } else if (aLine.startsWith("I")) {
                    processLineInfo(con, aLine);
                } else if (aLine.startsWith("D")) {
                    if (itsLineNo > aTask.getStartLineNumber()) {
                        processLineData(con, aLine);
                    }
                } else if (!aLine.startsWith("C") && !Util.isBlank(aLine)) {
                    Util_Logger.error(logger, "Detected invalid record in file " + aTask.getFilename() + " on line " + itsLineNo + ": " + aLine, null);
                }
            }
        } catch (Exception e) {
            Util_Logger.error(logger, "Error processing file on line " + itsLineNo + ": " + aLine, e);
        }
    }

    public int processFileContents(Connection con, pdrLoaderTask aTask) throws ApplicationException {
        itsLineNo = 0;
        String line = "";
        BufferedReader in = null;

        try {
            in = new BufferedReader(new FileReader(aTask.getFilename()));
            while (line != null) {
                line = in.readLine();
                itsLineNo++;
                if (line != null) {
                    processLine(con, line, aTask);
                }
                // Checked after each line, so a priority-bumped task stops with the current line
                // already processed.
                if (aTask.getIsPriorityBumping()) {
                    break;
                }
            }
            in.close();
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception e1) {
            }
            Util_Logger.error(logger, "Error processing file on line " + itsLineNo + ": " + e.getMessage(), e);
        }

        return itsLineNo;
    }
}
