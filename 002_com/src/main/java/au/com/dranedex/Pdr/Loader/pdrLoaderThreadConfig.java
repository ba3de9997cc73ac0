/*
 * Holds the settings one loader thread is built from, mapped by XStream under the configuration
 * element; the thread constructor copies them into its own fields.
 */
package au.com.dranedex.Pdr.Loader;

import au.com.dorrodor.Common.Database.DbHandler;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("configuration")
public class pdrLoaderThreadConfig {
	public int Id;
	public String Name;
	public String Description;
	/**
	 * Marked transient, so XStream neither writes nor reads the database handle.
	 */
	public transient DbHandler Db;
	public String IncludeFileMask;
	public String ExcludeFileMask;
	public String FileMaskMode;
	public String ProcessOrder;
	public int Delay;
	public int FailWaitInterval;
	public boolean DatabaseLoggingEnabled;
	public pdrFileEventInt FileEventHandler;
	public int MaxTransactionBatch;
	public int MaxTransactionSize;
	public String ReportsDir;
	public String ArchiveDir;
	public String ErrorDir;
	public String TempDir;
	public String LogDir;
	public String HeartbeatFile;
	public String DefaultDestinationSchema;
	public boolean FileLoadTableCommit;
	public String InstanceDataSources;
	public String JavaDateFormat;

	public pdrLoaderThreadConfig() {
	}
}
