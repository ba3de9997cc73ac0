/*
 * Holds per-report-type processing settings, loaded from a database row by loadProperties or from
 * XML through the XStream aliases. Flag fields are stored as ints and exposed as booleans through
 * Util conversions, while the two priorities are nullable Integers so an absent value can be told
 * apart from zero. Each field is volatile, which makes single reads visible across threads, but a
 * reload is not atomic, so a concurrent reader may see a mix of old and new values.
 */
package au.com.dranedex.Pdr.Loader.Config;

import au.com.dorrodor.Common.Java.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

@XStreamAlias("File")
public class pdrReportTypeConfig implements Serializable 
{
	@XStreamAlias("FileID")	
	@SuppressWarnings("unused")
    private volatile String ReportType;
	@SuppressWarnings("unused")
    private volatile String TransactionTypeOverride;	
	@SuppressWarnings("unused")
    private volatile int IsActive;
	@SuppressWarnings("unused")
    private volatile int IsNew;
	@SuppressWarnings("unused")
    private volatile int SequentialProcess;
	
	public static final  int STATUS_SUBSCRIBE = 1;
	public static final  int STATUS_UNSUBSCRIBE = 2;

	public static final  int DEFAULT_PRIORITY = 1;
	@SuppressWarnings("unused")
    private volatile Integer ProcessPriority;
	@SuppressWarnings("unused")
    private volatile Integer ArchivePriority;
	/**
	 * Loaded from the database but omitted from XML.
	 */
	@SuppressWarnings("unused")
	@XStreamOmitField
    private volatile int IsPaused;

    /**
     * Transient and skipped for XML; only loadProperties sets it.
     */
    @SuppressWarnings("unused")
	private transient volatile int SubscriptionRequested;

	@SuppressWarnings("unused")
    private volatile String Market;

	
	public pdrReportTypeConfig() {
	}

	public String getReportType() {
    	return ReportType;
    }
    public void setReportType(String _ReportType) {
    	this.ReportType = _ReportType;
    }

	public String getTransactionTypeOverride() {
    	return TransactionTypeOverride;
    }

    public boolean getIsActive() {
    	return Util.intToBoolean(IsActive);
    }
    public void setIsActive(boolean _IsActive) {
    	this.IsActive = Util.booleanToInt(_IsActive);
    }

    public boolean getSequentialProcess() {
    	return Util.intToBoolean(SequentialProcess);
    }
    public void setSequentialProcess(boolean _SequentialProcess) {
    	this.SequentialProcess = Util.booleanToInt(_SequentialProcess);
    }

    public Integer getProcessPriority() {
    	return this.ProcessPriority;
    }
  
    public Integer getArchivePriority() {
    	return this.ArchivePriority;
    }

    /**
     * True only for STATUS_SUBSCRIBE (1), and getUnsubscribe only for STATUS_UNSUBSCRIBE (2), so
     * any other value, such as 0, makes both false.
     */
    public boolean getSubscribe() {
    	return this.SubscriptionRequested == STATUS_SUBSCRIBE;
    }
    
    public boolean getUnsubscribe() {
    	return this.SubscriptionRequested == STATUS_UNSUBSCRIBE;
    }

    public boolean getLoadingPaused() {
    	return this.getIsPaused();
    }

    public String getMarket() {
    	return this.Market;
    }

	/**
	 * IsNew is not read here and keeps its previous value; it changes only through setIsNew.
	 */
	public void loadProperties(ResultSet resultSet) throws SQLException {
        ReportType = resultSet.getString("REPORT_TYPE");
        TransactionTypeOverride = resultSet.getString("TRANSACTION_TYPE_OVERRIDE");
        IsActive = resultSet.getInt("IS_ACTIVE");
        SequentialProcess = resultSet.getInt("SEQUENTIAL_PROCESS");

        // getInt returns 0 for SQL NULL, so wasNull is checked right after each read to store null
        // instead; a NULL PROCESS_PRIORITY gives null, a 0 gives 0.
        int priority = resultSet.getInt("PROCESS_PRIORITY");
        if (resultSet.wasNull())
        	ProcessPriority = null;
        else
        	ProcessPriority = priority;

        priority = resultSet.getInt("ARCHIVE_PRIORITY");
        if (resultSet.wasNull())
        	ArchivePriority = null;
        else
        	ArchivePriority = priority;

        IsPaused = resultSet.getInt("IS_PAUSED");

        SubscriptionRequested = resultSet.getInt("SUBSCRIPTION_REQUESTED");
        
        Market = resultSet.getString("MARKET");
    }

  	public boolean getIsPaused() {
    	return Util.intToBoolean(IsPaused);
    }
    public void setIsPaused(boolean _IsPaused) {
    	this.IsPaused = Util.booleanToInt(_IsPaused);
    }

  	public boolean getIsNew() {
    	return Util.intToBoolean(IsNew);
    }
    public void setIsNew(boolean _IsNew) {
    	this.IsNew = Util.booleanToInt(_IsNew);
    }


}
