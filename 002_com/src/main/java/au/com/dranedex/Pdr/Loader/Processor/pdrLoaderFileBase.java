/*
 * Holds the load configuration set through configure and derives a task's report type from its
 * file name. Audit, row-count and timing methods do nothing or return zero here, so subclasses can
 * override them.
 */
package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderFileBase {
	protected pdrLoaderFileDataLoadConfig Config;
	
	private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileBase.class);

	public void configure(pdrLoaderFileDataLoadConfig config) {
		this.Config = config;
	}
	
	public void deriveTaskParametersFromFile( pdrLoaderTask task) throws ApplicationException {
		task.setReportType( calcReportType(task.getName()));
	}
	
	public static String calcReportType(String filename) {
		StringBuilder filetype = new StringBuilder();
		
		// build type from the non-numeric '_' separated parts of the file name,
		// skipping the first and the last part
		
		try {
			String label = "";
			String[] items = Util.getColumns(filename,'_');
			// Only the middle parts are kept, skipping integers. For example, X_MDFF_NEM_123_y.csv
			// drops X, 123 and y.csv and gives MDFF_NEM.
			for(int i=1; i<items.length-1; i++) {
				if(!Util.isInteger(items[i])) {
					filetype.append(label).append(items[i]);
					label = "_";
				}
			}
		} catch(Exception e){
		}

		// Covers names with fewer than three parts or only numeric middle parts.
		if (filetype.length() == 0) {
			filetype.append("UNKNOWN");
		}
		
		return filetype.toString().toUpperCase();
	}

	public void updateAuditTable(Connection conn,pdrLoaderTask task, String status, String errorMsg) throws ApplicationException {
		// implemented in child classes
	}

	public int getNoDatabaseRowsLoaded() {
		return 0;
	}

	public long getProcessTime() {
		return 0;
	}

}
