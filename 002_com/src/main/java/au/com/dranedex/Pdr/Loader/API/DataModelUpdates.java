/*
 * Holds one data model update record. Its first three fields are public, and of the private ones
 * only the installation date, the two change notices and the two DM versions can be read.
 */
package au.com.dranedex.Pdr.Loader.API;

import java.util.Date;

/** This class represents a data model update info
 */
public class DataModelUpdates {
	public String DataModelType;
	public String DataModelVersion;
	public String ChangeNotice;
	
	
	private String Username;
	private String InstallType;
	private String ScriptVersion;
	private String NEMChangeNotice;
	private String GasChangeNotice;
	private Date InstallationDate;
	private String Status;
	private String ProjectTitle;
	private transient String MMSDMVersion;
	private transient String GASDMVersion;
	
	public String getMMSDMVersion() {
		return MMSDMVersion;
	}
	public String getGASDMVersion() {
		return GASDMVersion;
	}
	public Date getInstallationDate() {
		return InstallationDate;
	}
	public String getNEMChangeNotice() {
		return NEMChangeNotice;
	}
	public String getGasChangeNotice() {
		return GasChangeNotice;
	}
}
