/*
 * Fallback processor for unrecognised files: it loads nothing and reports the file as unhandled.
 */
package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderFileNull extends pdrLoaderFileBase implements pdrLoaderFileInt {

	private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileNull.class);	
	
	@Override
	public String getFileType() {
		return "N/A";
	}
	
	public boolean loadsData() {
		return true;
	}
	
	public boolean checkForPauseStatus() {
		return false;
	}
	
	/**
	 * Logs the file name as an unhandled type and reports zero rows, without touching the
	 * connection.
	 */
	public int processFile(Connection conn, pdrLoaderTask task) throws ApplicationException {
		Util_Logger.error(logger, "Unhandled file type detected for file "+task.getName());		
		return 0;
	}

}
