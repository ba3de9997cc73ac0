/*
 * Contract that the factory instantiates per extension. A handler lists its comma-separated
 * extensions, is configured, derives task fields from the file, processes it on a connection,
 * updates the audit table, and reports rows loaded and process time.
 */
package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;

import java.sql.Connection;

public interface pdrLoaderFileInt {
    String getFileType();

    boolean loadsData();

    boolean checkForPauseStatus();

    void deriveTaskParametersFromFile(pdrLoaderTask aTask) throws ApplicationException;

    void configure(pdrLoaderFileDataLoadConfig aConfig);

    int processFile(Connection con, pdrLoaderTask aTask) throws ApplicationException;

    void updateAuditTable(Connection con, pdrLoaderTask aTask, String aStatus, String anErrorMessage) throws ApplicationException;

    int getNoDatabaseRowsLoaded();

    long getProcessTime();
}
