/*
 * Plain holder of loader settings, such as accepted data sources, transaction limits and a Java
 * date pattern, passed to handlers through configure.
 */
package au.com.dranedex.Pdr.Loader.Processor;

import java.io.File;

public class pdrLoaderFileDataLoadConfig {
    public int ThreadId;
    public String[] AcceptedDataSources;
    public String TempDir;
    public boolean DatabaseLoggingEnabled;
    public File HeartbeatFile;
    public int MaxTransactionBatch;
    public int MaxTransactionSize;
    public String JavaDateFormat;
    public boolean FileLoadTableCommit;
}
