package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Java.Util;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderFileCSV extends pdrLoaderFileBaseDataCSV implements pdrLoaderFileInt {
    private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileCSV.class);

    public String getFileType() {
        return "csv";
    }

    public boolean loadsData() {
        return true;
    }

    public boolean checkForPauseStatus() {
        return true;
    }

    protected void processLineInfo(Connection con, String aLine) throws Exception {
        String[] columns = Util.getColumns(aLine, ',');
        if (columns != null && columns.length > 0) {
            String reportQueue = columns[1];
            String reportType = columns[2];
            // Parsed as a double and truncated, so "2.0" and "2.9" both give version 2.
            int reportVersion = Double.valueOf(columns[3]).intValue();
            String[] txtColumns = stripHeader(columns);
            setReportParameters(reportQueue, reportType, reportVersion);
            processBlockInfo(con, txtColumns);
        }
    }

    protected void processLineData(Connection con, String aLine) throws Exception {
        String[] columns = Util.getColumns(aLine, ',');
        processBlockData(con, stripHeader(columns));
    }
}
